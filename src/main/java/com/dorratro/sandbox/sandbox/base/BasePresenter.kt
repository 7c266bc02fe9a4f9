/*
 * Holds the attached view between attachView and detachView; otherwise view is null.
 */
package com.dorratro.sandbox.sandbox.base

abstract class BasePresenter<V : Contract.View> : Contract.Presenter<V> {

    var view: V? = null
        private set

    override fun attachView(view: V) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

}
