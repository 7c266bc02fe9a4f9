package com.dorratro.inapplibrary.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dorratro.inapplibrary.IaException
import com.dorratro.inapplibrary.IaProduct
import com.dorratro.inapplibrary.IaPurchaser
import com.dorratro.inapplibrary.StoreResolver
import com.dorratro.inapplibrary.google.billing.IabHelper
import com.dorratro.inapplibrary.google.billing.IabResult
import com.dorratro.inapplibrary.google.billing.Inventory
import com.dorratro.inapplibrary.google.billing.Purchase
import com.dorratro.inapplibrary.google.util.toSkuType

/**
 * Implements StoreResolver on top of IabHelper; key is passed unchanged to the IabHelper
 * constructor in connect.
 */
open class GoogleBillingService(private val key: String) : StoreResolver {

    /**
     * Every method other than connect reads this field, so calling them before connect throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var iabHelper: IabHelper

    /**
     * Only connect fills this list, and it appends without clearing, so a second connect adds the
     * same products again.
     */
    private val products: MutableList<IaProduct> = ArrayList()
    /**
     * Holds the result of the last successful query. While it is null, price lookups fall back to
     * "" or 0F and isPurchased returns false.
     */
    private var inventory: Inventory? = null

    override fun connect(context: Context, productsList: List<IaProduct>, onInited: () -> Unit, onError: (Throwable) -> Unit) {
        // An empty list is rejected before any helper is created or setup starts.
        if (productsList.isEmpty()) {
            throw IllegalArgumentException("products list is empty")
        }
        this.products.addAll(productsList)

        this.iabHelper = IabHelper(context, this.key)
        this.iabHelper.enableDebugLogging(true)


        // The setup callback goes straight on to queryInventory. A failed setup or an exception
        // thrown there goes to onError here; a failed query reports through queryInventory's own
        // onError call.
        this.iabHelper.startSetup {
            try {
                checkResult(it)
                queryInventory(onInited, onError)

            } catch (e: Exception) {
                Log.d("InApp", "catch {$e}")
                onError(e)
            }
        }
    }

    override fun initialize(activity: Activity, onCleared: () -> Unit, onError: (Throwable) -> Unit) {
        activity.runOnUiThread {
            // Only consumable products marked as bought are selected, so non-consumables and
            // subscriptions keep their purchases.
            val consumableSkus = ArrayList<IaProduct>()
            for (product in products) {
                if (product.getProductType() == IaProduct.ProductType.CONSUMABLE && product.isBought())
                    consumableSkus.add(product)
            }
            val purchases = ArrayList<Purchase>()
            for (sku in consumableSkus) {
                // A selected product with no purchase in the inventory, or a null inventory, is
                // skipped rather than failing.
                val purchase = inventory?.getPurchase(sku.getSku())
                if (purchase != null) {
                    purchases.add(purchase)
                }
            }
            // onCleared runs after every batch, even after onError when one result failed, so
            // callers can receive both callbacks.
            iabHelper.consumeAsync(purchases) { _, results ->
                try {
                    checkResults(results)
                } catch (e: Exception) {
                    onError(e)
                }
                onCleared()
            }
        }
    }


    @Throws(IabHelper.IabAsyncInProgressException::class)
    fun queryInventory(onInited: () -> Unit, onError: (Throwable) -> Unit) {
        // Throws IabAsyncInProgressException while another helper operation is pending; connect
        // catches it.
        iabHelper.ensureNoAsyncInProgress()
        // Consumables and non-consumables are queried as in-app SKUs and subscriptions separately.
        // For example, A (CONSUMABLE), B (NON_CONSUMABLE) and C (SUBSCRIPTION) give skuList [A, B]
        // and subsSkuList [C].
        val skuList = products
                .filter {
                    it.getProductType() == IaProduct.ProductType.CONSUMABLE || it.getProductType() == IaProduct.ProductType.NON_CONSUMABLE
                }
                .map {
                    it.getSku()
                }
        val subsSkuList = products
                .filter {
                    it.getProductType() == IaProduct.ProductType.SUBSCRIPTION
                }
                .map {
                    it.getSku()
                }
        // The inventory is replaced only on success; on failure the old value stays and the
        // message is wrapped in IaException.
        iabHelper.queryInventory(true, skuList, subsSkuList) { result, inv ->
            if (result.isSuccess) {
                inventory = inv
                onInited()
            } else {
                onError(IaException(result.message))
            }
        }
    }

    // Consumes every purchase of the current inventory, then calls onCleared.
    fun loadInventory(onCleared: () -> Unit, onError: ((Throwable) -> Unit)?) {
        // onError only covers failures in starting the consume. The callback ignores its results,
        // so onCleared runs whatever the outcome.
        try {
            iabHelper.ensureNoAsyncInProgress()
            iabHelper.consumeAsync(inventory?.allPurchases) { _, _ ->
                onCleared()
            }

        } catch (e: Exception) {
            onError?.invoke(e)
        }

    }

    /**
     * Missing SKU details give "" for price and currency and 0F for the amount.
     */
    override fun getPriceOf(sku: String): String = inventory?.getSkuDetails(sku)?.priceText ?: ""

    override fun getPriceAmountOf(sku: String): Float = inventory?.getSkuDetails(sku)?.priceAmount ?: 0F

    override fun getCurrencyOf(sku: String): String = inventory?.getSkuDetails(sku)?.currencyCode ?: ""

    /**
     * Returns true for any purchase the inventory holds for the SKU, whether consumable or not.
     */
    override fun isPurchased(sku: String): Boolean = inventory?.getPurchase(sku) != null

    override fun purchaseProduct(
        activity: Activity,
        sku: String,
        productType: IaProduct.ProductType,
        onPurchased: (String) -> Unit,
        onError: (String, Throwable) -> Unit
    ) {
        // A blank sku throws IllegalArgumentException outside the try, so onError is not called
        // for it.
        require(sku.isNotBlank())

        try {
            iabHelper.ensureNoAsyncInProgress()
            // The request code is StoreResolver.Constants.getClientCode(). handleActivityResult
            // forwards only results that carry that same code.
            iabHelper.launchPurchaseFlow(
                activity,
                sku,
                productType.toSkuType(),
                null,
                StoreResolver.Constants.getClientCode(),
                { result, _ ->
                    try {
                        // A failed result becomes IaException, so for a given purchase either
                        // onPurchased or onError runs, not both.
                        checkResult(result)
                        onPurchased(sku)
                    } catch (e: Exception) {
                        onError(sku, e)
                    }
                },
                ""
            )
        } catch (e: Exception) {
            onError(sku, e)
        }
    }

    override fun restorePurchase(sku: String, listener: IaPurchaser.RestoreCallback) {
        restoreSku(
            sku,
            { inSku -> listener.onSkuRestored(inSku) },
            { inSku, t -> listener.onRestoreFailed(inSku, t) }
        )
    }

    open fun restoreSku(sku: String, onCleared: (String) -> Unit, onError: ((String, Throwable) -> Unit)?) {
        // Reads the helper's own inventory, not the field above. If there is no purchase for the
        // sku, nothing is consumed and neither callback runs.
        val inventory = iabHelper.inventory
        inventory?.getPurchase(sku)?.let {
            try {
                iabHelper.ensureNoAsyncInProgress()
                iabHelper.consumeAsync(it) { _, result ->
                    try {
                        checkResult(result)
                    } catch (e: Exception) {
                        onError?.invoke(sku, e)
                    }
                    // As in initialize, onCleared still runs after onError when the consume result
                    // fails.
                    onCleared(sku)
                }
            } catch (e: Exception) {
                onError?.invoke(sku, e)
            }
        }
    }

    override fun restorePurchases(listener: IaPurchaser.RestoreCallback) {
        loadInventory(
            {
                // After everything is consumed, all products are queried as in-app SKUs with no
                // subscription list, and the inventory is replaced. Failures report an empty sku.
                iabHelper.queryInventory(true, products.map { it.getSku() }, null) { result, inv ->
                    try {
                        checkResult(result)
                        inventory = inv
                        listener.onRestored()
                    } catch (e: Exception) {
                        listener.onRestoreFailed("", e)
                    }
                }
            },
            { t -> listener.onRestoreFailed("", t) }
        )
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // A different request code or a non-OK result code returns false without reaching the
        // helper.
        return if (Activity.RESULT_OK == resultCode && StoreResolver.Constants.getClientCode() == requestCode) {
            iabHelper.handleActivityResult(requestCode, resultCode, data)
        } else {
            false
        }
    }

    private fun checkResult(result: IabResult) {
        if (!result.isSuccess) {
            throw IaException(result.message)
        }
    }

    /**
     * Stops at the first failed result, so later results are not checked.
     */
    private fun checkResults(results: List<IabResult>) {
        for (result in results) {
            checkResult(result)
        }
    }
}
