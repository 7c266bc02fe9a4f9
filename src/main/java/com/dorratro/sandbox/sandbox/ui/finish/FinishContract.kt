/*
 * Defines the finish screen's view and presenter pair. The presenter receives the load call and
 * button events, and answers through the view's show, navigate, share and purchase calls.
 */
package com.dorratro.sandbox.sandbox.ui.finish

import com.dorratro.sandbox.sandbox.base.Contract
import com.dorratro.sandbox.sandbox.ui.myworks.Coloring

interface FinishContract {
    interface View : Contract.View {
        fun showColoring(coloring: Coloring)

        fun openMyWorks()

        fun shareColoring(coloring: Coloring)

        fun purchaseSku(sku: String)

    }

    interface Presenter : Contract.Presenter<View> {
        fun load(name: String)

        fun goToMenu()

        fun onShareClicked()

        fun onRemoveAdsClicked()
    }
}
