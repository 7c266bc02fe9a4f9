/*
 * Loads a coloring by name from the repository, keeps it for sharing and passes it to the attached
 * view. The other methods turn button events into view calls.
 */
package com.dorratro.sandbox.sandbox.ui.finish

import com.dorratro.sandbox.sandbox.ColoringRepository
import com.dorratro.sandbox.sandbox.base.BasePresenter
import com.dorratro.sandbox.sandbox.ui.myworks.Coloring
import com.dorratro.sandbox.sandbox.c.applySchedulers
import rx.lang.kotlin.subscribeBy

class FinishPresenterImpl(private val repository: ColoringRepository) : BasePresenter<FinishContract.View>(), FinishContract.Presenter {

    /**
     * Set only when load's result arrives; until then onShareClicked shares nothing.
     */
    lateinit var coloring: Coloring

    override fun load(name: String) {
        // A load error is only printed, so coloring stays unset and onShareClicked then does
        // nothing.
        repository.loadColoring(name, false)
                .applySchedulers()
                .subscribeBy({ coloring ->
                    this.coloring = coloring
                    // view can be null if the view has detached by the time the result arrives;
                    // the coloring is stored either way.
                    view?.showColoring(coloring)
                }, { it.printStackTrace() })
    }

    override fun goToMenu() {
        view?.openMyWorks()
    }

    override fun onShareClicked() {
        if (::coloring.isInitialized) view?.shareColoring(coloring)
    }

    override fun onRemoveAdsClicked() {
        view?.purchaseSku("inapp.noads")
    }
}
