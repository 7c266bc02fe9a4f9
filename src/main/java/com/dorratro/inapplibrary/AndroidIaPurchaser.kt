/*
 * Runs in-app purchases through a StoreResolver for a fixed product list. Construction connects
 * the store. On success, each IaProduct gets the store's price, currency and bought flag, the
 * store is initialized with the current activity, and any cancellation pending in
 * CancelPurchaseStore is replayed as a restore before onComplete fires. Failures on this path go
 * to reportError, which logs them and forwards them to onError. The activity is held weakly, so
 * callers refresh it with setActivity and route activity results through handleActivityResult.
 */
package com.dorratro.inapplibrary

import android.app.Activity
import android.content.Intent
import android.util.Log
import java.lang.ref.WeakReference

class AndroidIaPurchaser @JvmOverloads constructor(context: Activity
  , private val storeClient: StoreResolver
  , products: List<IaProduct>
  , private val onComplete: (() -> Unit)? = null
  , private val onError: ((Throwable) -> Unit)? = null) : IaPurchaser {

  companion object {
    private var logTag: String = "InApp"
    private fun getTag() = logTag
  }

  private val products: List<IaProduct> = products
  /**
   * Held weakly so the purchaser does not keep a destroyed activity alive; purchase and
   * initializeStore read it and either skip or report an error when it is gone.
   */
  private var activityRef: WeakReference<Activity> = WeakReference(context)
  private var cancelStore: CancelPurchaseStore = CancelPurchasePrefs(context)

  init {
    storeClient.connect(context, products,
        {
          initializeStore()
        },
        { error: Throwable -> reportError(error) }
    )
  }

  fun getProducts(): List<IaProduct> {
    return products
  }

  fun getCancelStore(): CancelPurchaseStore {
    return cancelStore
  }

  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    return storeClient.handleActivityResult(requestCode, resultCode, data)
  }

  fun setActivity(activity: Activity) {
    activityRef = WeakReference(activity)
  }

  /**
   * If the weak reference has been cleared, the call returns without starting a purchase and the
   * callback is never invoked.
   */
  override fun purchase(product: IaProduct, callback: IaPurchaser.PurchaseCallback) {
    activityRef.get()?.also {
      storeClient.purchaseProduct(it, product.getSku(), product.getProductType(),
          { completePurchase(product, callback) },
          { _: String, error: Throwable -> failPurchase(product, error, callback) }
      )
    }
  }

  private fun updateProductPrices() {
    products.forEach { product ->
      product.setPrice(storeClient.getPriceOf(product.getSku()))
      // Store amounts are scaled; dividing by the divisor turns, for example, 1990000 into 1.99.
      product.setPriceAmount(storeClient.getPriceAmountOf(product.getSku())
          .div(StoreResolver.Constants.getPriceDivisor())
      )
      product.setCurrency(storeClient.getCurrencyOf(product.getSku()))
      product.setBought(storeClient.isPurchased(product.getSku()))
    }
  }

  private fun initializeStore() {
    updateProductPrices()
    activityRef.get()?.let {
      storeClient.initialize(it,
          {
            // restoreIfNeeded returns false when no cancellation is pending, so onComplete runs
            // here directly; when it returns true, onComplete is left to the restore callback.
            if (!restoreIfNeeded({ onComplete?.invoke() }, { error -> reportError(error) })) {
              onComplete?.invoke()
            }
          },
          { error: Throwable -> reportError(error) }
      )
    } ?: kotlin.run { reportError(ContextMissedException()) }
  }

  /**
   * Returns true once a restore has started. The store is cleared only after a successful restore,
   * so a failed one stays pending for the next initialization.
   */
  private fun restoreIfNeeded(onDone: () -> Unit, onFail: (Throwable) -> Unit): Boolean {
    if (!cancelStore.isNeedToCancel()) return false

    val callback = object : IaPurchaser.RestoreCallback {
      override fun onSkuRestored(sku: String) = complete()
      override fun onRestored() = complete()

      override fun onRestoreFailed(sku: String, error: Throwable) {
        onFail(error)
      }

      private fun complete() {
        onDone()
        getCancelStore().clear()
      }
    }

    when {
      cancelStore.isNeedToCancelAll() -> storeClient.restorePurchases(callback)
      cancelStore.isNeedToCancel() -> storeClient.restorePurchase(cancelStore
          .getSkuForCancel(), callback)
    }
    return true
  }

  private fun completePurchase(product: IaProduct, callback: IaPurchaser.PurchaseCallback) {
    product.setBought(true)
    callback.onSuccess(product)
  }

  private fun reportError(e: Throwable) {
    Log.w(AndroidIaPurchaser.getTag(), e)
    onError?.invoke(e)
  }

  private fun failPurchase(product: IaProduct, e: Throwable,
                           callback: IaPurchaser.PurchaseCallback) {
    callback.onFailure(product, e)
  }

  private class ContextMissedException : NullPointerException("Context missed. Activity is null")
}
