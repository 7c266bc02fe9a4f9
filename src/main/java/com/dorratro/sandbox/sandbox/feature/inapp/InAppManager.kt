/*
 * Sets up in-app billing for a fixed list of four products, then routes purchases and activity
 * results to the purchaser it builds. initialize must run first: until then purchaser is null, so
 * purchase, restorePurchases and onActivityResult do nothing. When the purchaser calls back after
 * setup, the products' bought state is copied into the prefs flag isInAppPurchased.
 */
package com.dorratro.sandbox.sandbox.feature.inapp

import android.app.Activity
import android.content.Intent
import com.dorratro.inapplibrary.AndroidIaPurchaser
import com.dorratro.inapplibrary.IaProduct
import com.dorratro.inapplibrary.IaPurchaser
import com.dorratro.inapplibrary.google.GoogleBillingService
import com.dorratro.sandbox.sandbox.ui.subscriptions.SubscriptionPrefs
import com.dorratro.sandbox.sandbox.util.ApiKeys

class InAppManager(private val prefs: SubscriptionPrefs) {
    /**
     * Null until initialize is called; the private setter means only this class can replace it.
     */
    var purchaser: AndroidIaPurchaser? = null
        private set

    fun initialize(activity: Activity) {
        val products = mutableListOf<IaProduct>()
        products += IaProduct("inapp.noads", IaProduct.ProductType.NON_CONSUMABLE)
        products += IaProduct("subs.free_trial", IaProduct.ProductType.SUBSCRIPTION)
        products += IaProduct("subs.one_month", IaProduct.ProductType.SUBSCRIPTION)
        products += IaProduct("subs.one_year", IaProduct.ProductType.SUBSCRIPTION)

        val googleBilling = GoogleBillingService(ApiKeys.getGoogleApiKey())
        // The lambda reads the same products list that was handed to the purchaser, so it sees
        // whatever bought state those objects hold when it runs.
        purchaser = AndroidIaPurchaser(activity, googleBilling, products, {
            updateFromProducts(products)
        }, null)
    }

    /**
     * Only rebinds the purchaser to the given activity; this method starts no query itself.
     */
    fun restorePurchases(activity: Activity) {
        purchaser?.setActivity(activity)
    }

    fun purchase(activity: Activity, product: IaProduct, source: String, callback: IaPurchaser.PurchaseCallback) {
        purchaser?.setActivity(activity)
        // The callback is wrapped so that a success is also logged with the source label.
        purchaser?.purchase(product, AnalyticsPurchaseCallback(callback, source))
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        purchaser?.handleActivityResult(requestCode, resultCode, data)
    }

    fun isInitialized(): Boolean = purchaser != null

    /**
     * Writes prefs only when the flag changes. For example, if one product is bought and the pref
     * is false, the pref becomes true and true is returned; if none are bought, false is returned.
     */
    private fun updateFromProducts(products: List<IaProduct>): Boolean {
        val hasBoughtProducts = products.filter { it.isBought() }
                .any { it.isBought() }
        if (hasBoughtProducts != prefs.isInAppPurchased) {
            prefs.isInAppPurchased = hasBoughtProducts
        }
        return hasBoughtProducts
    }
}
