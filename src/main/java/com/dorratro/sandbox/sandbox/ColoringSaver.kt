/*
 * Saves colorings to the repository on the IO scheduler. save pushes each non-null coloring into a
 * subject whose subscriber writes it in the background. saveAndNotify stops that stream, then does
 * a one-off async save and calls back either way.
 */
package com.dorratro.sandbox.sandbox

import com.dorratro.sandbox.sandbox.c.applySchedulers
import com.dorratro.sandbox.sandbox.ui.myworks.Coloring
import rx.Subscription
import rx.lang.kotlin.subscribeBy
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

class ColoringSaver(val repository: ColoringRepository) {

    private var subscription: Subscription? = null
    private val subject = PublishSubject.create<Coloring>()

    init {
        ensureSubscribed()
    }

    private fun ensureSubscribed() {
        if (subscription == null) {
            // onBackpressureLatest means that if writes fall behind, only the newest waiting
            // coloring is kept and older unsaved ones are dropped.
            subscription = subject.onBackpressureLatest()
                    .observeOn(Schedulers.io())
                    .subscribeBy({ repository.saveColoring(it) }, { it.printStackTrace() })
        }
    }

    fun save(coloring: Coloring?) {
        coloring?.let {
            ensureSubscribed()
            subject.onNext(it)
        }
    }

    fun saveAndNotify(coloring: Coloring, onCompleted: () -> Unit) {
        // Clearing the field lets the next save call build a fresh subscription through
        // ensureSubscribed.
        subscription?.unsubscribe()
        subscription = null
        // onCompleted runs on both success and error, so the caller cannot tell the two outcomes
        // apart.
        repository.saveColoringAsync(coloring).applySchedulers().subscribeBy({ onCompleted() }, { onCompleted() })
    }

}
