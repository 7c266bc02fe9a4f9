/*
 * Purchase contract, plus the callbacks that report purchase and restore outcomes back to callers.
 */
package com.dorratro.inapplibrary

interface IaPurchaser {
  interface PurchaseCallback {
    fun onSuccess(product: IaProduct)
    fun onFailure(product: IaProduct, error: Throwable)
  }

  interface RestoreCallback {
    fun onSkuRestored(sku: String)
    fun onRestored()
    fun onRestoreFailed(sku: String, error: Throwable)
  }

  fun purchase(product: IaProduct, callback: PurchaseCallback)
}
