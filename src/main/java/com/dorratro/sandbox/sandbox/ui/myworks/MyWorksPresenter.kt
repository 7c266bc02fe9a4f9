/*
 * Loads all colorings each time a view attaches, keeps the raw list, and pushes mapped
 * ColoringItem cells with one promo cell inserted to the view. Taps return through
 * onColoringClick. A coloring cell is matched by name against the kept list to choose between
 * subscriptions and the coloring screen. The promo cell logs an analytics event and opens a store
 * page.
 */
package com.dorratro.sandbox.sandbox.ui.myworks

import com.dorratro.sandbox.sandbox.base.BasePresenter
import com.dorratro.sandbox.sandbox.c.ThumbnailMapper
import com.dorratro.sandbox.sandbox.c.applySchedulers
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import rx.lang.kotlin.subscribeBy

class MyWorksPresenter(private val model: MyWorksContract.Model, val mapper: ThumbnailMapper) : BasePresenter<MyWorksContract.View>(), MyWorksContract.Presenter {

    /**
     * Must be loaded before any coloring tap, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var colorings: List<Coloring>

    override fun attachView(view: MyWorksContract.View) {
        super.attachView(view)
        loadColorings()
    }

    /**
     * Errors are only printed, so a failed load leaves the grid as it was and the kept list unset.
     */
    private fun loadColorings() {
        // Results arriving after detach are dropped when view is null.
        model.getColorings()
                .applySchedulers()
                .subscribeBy(
                        onNext = {
                            colorings = it
                            val colItems = mapper.toItems(it).toMutableList()
                            // The promo item is shown as the third cell of the grid, or last when
                            // there are fewer than two colorings
                            colItems.add(minOf(2, colItems.size), ColoringItem.PromoItem())
                            view?.showColorings(colItems)
                        },
                        onError = { it.printStackTrace() })
    }

    override fun onColoringClick(coloring: ColoringItem) {
        when(coloring){
            is ColoringItem.ColoringItemVo -> handleColoringClick(coloring)
            is ColoringItem.PromoItem -> handlePromoClick(coloring)
        }
    }

    private fun handleColoringClick(item: ColoringItem.ColoringItemVo){
        // Takes the first coloring with the same name; if none matches, the tap is ignored.
        val coloring = colorings.find { it.name == item.name }
        coloring?.let {
            // A vip name prefix sends the user to subscriptions whether or not the coloring has an
            // array.
            if (item.name.startsWith("vip"))
                view?.openSubscriptions()
            else
                view?.openColoring(coloring.name, coloring.array != null)
        }
    }

    private fun handlePromoClick(item: ColoringItem.PromoItem){
        Answers.getInstance().logCustom(CustomEvent("promo_item_clicked"))
        view?.openStore("com.dorratro.funnypixels")
    }
}
