// Stand-in for the Play billing client (IabHelper and its records), which no registry here serves:
// it reaches no store and answers unpaid. Setup succeeds, an inventory holds only what a test has
// granted or priced through the companion, consuming succeeds and removes the purchase, and a
// purchase flow succeeds only for a sku that a test has granted, failing with "billing unavailable"
// for every other. Results arrive on the main thread, as the real client's do.
package com.dorratro.inapplibrary.google.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.WeakHashMap

private const val BILLING_RESPONSE_RESULT_OK = 0
private const val BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3

class IabResult(private val response: Int, val message: String) {
    val isSuccess: Boolean
        get() = response == BILLING_RESPONSE_RESULT_OK
}

class Purchase(val sku: String)

class SkuDetails(val priceText: String, val priceAmount: Float, val currencyCode: String)

class Inventory(private val purchases: Map<String, Purchase>, private val details: Map<String, SkuDetails>) {
    val allPurchases: List<Purchase>
        get() = purchases.values.toList()

    fun getPurchase(sku: String): Purchase? = purchases[sku]

    fun getSkuDetails(sku: String): SkuDetails? = details[sku]
}

class IabHelper(context: Context, key: String) {

    class IabAsyncInProgressException(message: String) : Exception(message)

    /** What the store holds for one app: its bought items and its products' details. */
    private class Store {
        val purchases = LinkedHashMap<String, Purchase>()
        val details = LinkedHashMap<String, SkuDetails>()
    }

    companion object {
        private val stores = WeakHashMap<Context, Store>()

        private fun storeOf(context: Context) = stores.getOrPut(context.applicationContext) { Store() }

        /** For tests only: the store reports [sku] as bought by this app. */
        fun grantPurchase(context: Context, sku: String) {
            storeOf(context).purchases[sku] = Purchase(sku)
        }

        /** For tests only: the store's details of [sku], its amount in micros. */
        fun setSkuDetails(context: Context, sku: String, priceText: String, priceAmountMicros: Long, currencyCode: String) {
            storeOf(context).details[sku] = SkuDetails(priceText, priceAmountMicros.toFloat(), currencyCode)
        }
    }

    private val store = storeOf(context)
    private val handler = Handler(Looper.getMainLooper())
    private var debugLogging = false
    private var asyncOperation: String? = null
    private var purchaseRequestCode = -1

    /** The inventory of the last query, or null before one. */
    var inventory: Inventory? = null
        private set

    fun enableDebugLogging(enable: Boolean) {
        debugLogging = enable
    }

    fun startSetup(listener: (IabResult) -> Unit) {
        runAsync("setup") { listener(IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")) }
    }

    @Throws(IabAsyncInProgressException::class)
    fun ensureNoAsyncInProgress() {
        asyncOperation?.let {
            throw IabAsyncInProgressException("Can't start an operation because $it is in progress.")
        }
    }

    fun queryInventory(querySkuDetails: Boolean, skus: List<String>?, subsSkus: List<String>?,
                       listener: (IabResult, Inventory?) -> Unit) {
        val queried = skus.orEmpty() + subsSkus.orEmpty()
        val details = if (querySkuDetails) store.details.filterKeys { it in queried } else emptyMap()
        val result = Inventory(LinkedHashMap(store.purchases), details)
        runAsync("refresh inventory") {
            inventory = result
            listener(IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), result)
        }
    }

    fun consumeAsync(purchase: Purchase, listener: (Purchase, IabResult) -> Unit) {
        runAsync("consume") { listener(purchase, consume(purchase)) }
    }

    fun consumeAsync(purchases: List<Purchase>?, listener: (List<Purchase>, List<IabResult>) -> Unit) {
        val consumed = purchases.orEmpty()
        runAsync("consume") { listener(consumed, consumed.map { consume(it) }) }
    }

    fun launchPurchaseFlow(activity: Activity, sku: String, itemType: String, oldSkus: List<String>?,
                           requestCode: Int, listener: (IabResult, Purchase?) -> Unit, extraData: String) {
        purchaseRequestCode = requestCode
        val granted = store.purchases[sku]
        runAsync("launchPurchaseFlow") {
            if (granted != null) listener(IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), granted)
            else listener(IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing unavailable: cannot buy $sku ($itemType)."), null)
        }
    }

    /** True when [requestCode] is that of the last purchase flow, whose result this helper owns. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            requestCode == purchaseRequestCode

    private fun consume(purchase: Purchase): IabResult {
        store.purchases.remove(purchase.sku)
        return IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku ${purchase.sku}")
    }

    private fun runAsync(operation: String, block: () -> Unit) {
        asyncOperation = operation
        if (debugLogging) Log.d("IabHelper", "Starting async operation: $operation")
        handler.post {
            asyncOperation = null
            block()
        }
    }
}
