/*
 * Defines both sides of the subscription screen: the view the presenter drives (closing, errors,
 * product list) and the presenter the view calls for each of its three purchase buttons.
 */
package com.dorratro.sandbox.sandbox.ui.subscriptions

import com.dorratro.inapplibrary.IaProduct
import com.dorratro.sandbox.sandbox.base.Contract

interface SubscriptionsContract {

    interface View : Contract.View {

        fun close()

        fun showError()

        fun showProducts(products: List<IaProduct>)
    }

    interface Presenter : Contract.Presenter<View> {

        fun purchaseFreeTrial()

        fun purchaseOneMonth()

        fun purchaseOneYear()
    }
}
