/*
 * Defines the marker view type and the presenter's attach and detach pair.
 */
package com.dorratro.sandbox.sandbox.base

interface Contract {

    interface View

    interface Presenter<in V : View> {
        fun attachView(view: V)
        fun detachView()
    }

}
