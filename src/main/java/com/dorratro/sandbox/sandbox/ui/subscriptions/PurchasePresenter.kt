/*
 * Backs the subscription screen. When the view attaches, the presenter loads the subscription
 * products and shows them. Each of the three purchase methods buys the product at index 0, 1 or 2
 * of that list. On success the purchase callback sets the purchased flag in SubscriptionPrefs, and
 * on failure it asks the view to show an error. Purchases do nothing until attachView has filled
 * products.
 */
package com.dorratro.sandbox.sandbox.ui.subscriptions

import com.dorratro.inapplibrary.AndroidIaPurchaser
import com.dorratro.inapplibrary.IaProduct
import com.dorratro.inapplibrary.IaPurchaser
import com.dorratro.sandbox.sandbox.base.BasePresenter

class PurchasePresenter(
    private val purchaser: IaPurchaser?,
    private val preferences: SubscriptionPrefs
) : BasePresenter<SubscriptionsContract.View>(), SubscriptionsContract.Presenter {

    private var products: List<IaProduct>? = null

    override fun attachView(view: SubscriptionsContract.View) {
        super.attachView(view)
        // A null purchaser closes the view, but attachView still goes on. products then stays null
        // because the cast below yields null.
        purchaser ?: run {
            this.view?.close()
        }
        // Only an AndroidIaPurchaser supplies products. With any other purchaser, products stays
        // null and all three purchase methods do nothing.
        products = (purchaser as? AndroidIaPurchaser)?.getProducts()?.filter {
            it.getProductType() == IaProduct.ProductType.SUBSCRIPTION
        }
        products?.let {
            this.view?.showProducts(it)
        }
    }

    override fun purchaseFreeTrial() {
        // Index 0 is the first subscription in the order getProducts returns. A list that is too
        // short throws here.
        products?.let { purchaser?.purchase(it[0], PurchaseListener()) }
    }

    override fun purchaseOneMonth() {
        products?.let { purchaser?.purchase(it[1], PurchaseListener()) }
    }

    override fun purchaseOneYear() {
        products?.let { purchaser?.purchase(it[2], PurchaseListener()) }
    }

    inner class PurchaseListener : IaPurchaser.PurchaseCallback {

        override fun onSuccess(product: IaProduct) {
            preferences.isInAppPurchased = true
        }

        override fun onFailure(product: IaProduct, error: Throwable) {
            view?.showError()
        }
    }
}
