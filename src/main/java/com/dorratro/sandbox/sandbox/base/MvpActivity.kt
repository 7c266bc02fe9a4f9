/*
 * Activity base that builds its UI through setupView in onCreate. It ties a presenter to the
 * visible lifecycle by attaching this activity in onStart and detaching it in onStop. Subclasses
 * supply createPresenter and setupView.
 */
package com.dorratro.sandbox.sandbox.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

abstract class MvpActivity<V: Contract.View> : AppCompatActivity(), Contract.View {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
    }

    override fun onStart() {
        super.onStart()
        createPresenter().attachView(this as V)
    }

    override fun onStop() {
        super.onStop()
        createPresenter().detachView()
    }

    abstract protected fun createPresenter(): Contract.Presenter<V>

    abstract protected fun setupView()

}
