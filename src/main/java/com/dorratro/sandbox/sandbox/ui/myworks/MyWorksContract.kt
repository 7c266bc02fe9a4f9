/*
 * Declares this screen's three roles. The model supplies Coloring lists as an Observable, the
 * presenter maps them to ColoringItem cells for the view, and the presenter routes taps back as
 * navigation calls.
 */
package com.dorratro.sandbox.sandbox.ui.myworks

import com.dorratro.sandbox.sandbox.base.Contract
import rx.Observable

interface MyWorksContract {
    interface Model {
        fun getColorings(): Observable<List<Coloring>>
    }

    interface View : Contract.View {
        fun showColorings(colorings: List<ColoringItem>)
        fun openColoring(name: String, hasArray: Boolean)
        fun openSubscriptions()
        fun openStore(packageName: String)
    }

    interface Presenter: Contract.Presenter<View> {
        fun onColoringClick(coloring: ColoringItem)
    }
}
