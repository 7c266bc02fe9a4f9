/*
 * Wraps another purchase callback so it still gets every result, and on success also logs a
 * "purchase" analytics event with the product's currency, price and the source label given by the
 * caller.
 */
package com.dorratro.sandbox.sandbox.feature.inapp

import com.dorratro.inapplibrary.IaProduct
import com.dorratro.inapplibrary.IaPurchaser
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

class AnalyticsPurchaseCallback(private val callback: IaPurchaser.PurchaseCallback,
                                private val source: String) : IaPurchaser.PurchaseCallback {
    override fun onFailure(product: IaProduct, error: Throwable) {
        callback.onFailure(product, error)
    }

    override fun onSuccess(product: IaProduct) {
        callback.onSuccess(product)
        // Only successes are logged. The wrapped callback runs first, so it reacts before the
        // event is recorded.
        Answers.getInstance().logCustom(CustomEvent("purchase")
                .putCustomAttribute("currency", product.getCurrency())
                .putCustomAttribute("price", product.getPrice())
                .putCustomAttribute("source", source))
    }
}
