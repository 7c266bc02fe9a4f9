/*
 * Abstracts a store backend. Callers connect first, then initialize with an activity; after that,
 * prices, currency and ownership are queried per product id, and purchases and restores report
 * back through callbacks.
 */
package com.dorratro.inapplibrary

import android.app.Activity
import android.content.Context
import android.content.Intent

interface StoreResolver {
  companion object Constants {
    /**
     * Param to convert priceAmount value to currency value
     */
    fun getPriceDivisor() = 1000000
    fun getClientCode() = 5446
  }

  fun connect(context: Context, products: List<IaProduct>, onSuccess: () -> Unit
              , onError: (Throwable) -> Unit)

  fun initialize(activity: Activity, onSuccess: () -> Unit, onError: (Throwable) -> Unit)

  /**
   * Returns whether the result was consumed, so the host activity can tell whether the request
   * belonged to the store.
   */
  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

  fun purchaseProduct(activity: Activity, productId: String, productType: IaProduct.ProductType
                      , onComplete: (String) -> Unit, onError: (String, Throwable) -> Unit)

  fun restorePurchase(productId: String, callback: IaPurchaser.RestoreCallback)

  fun restorePurchases(callback: IaPurchaser.RestoreCallback)

  fun getPriceOf(productId: String): String
  fun getPriceAmountOf(productId: String): Float
  fun getCurrencyOf(productId: String): String
  fun isPurchased(productId: String): Boolean
}
