/*
 * Sets itself up as a horizontal, transparent color strip whose three constructors all run the
 * same setup. Scroll requests jump straight to an item and pin it to the leading edge, selection
 * is handed to a ColorPaletteAdapter when one is attached, and each visibility change rebinds
 * every item.
 */
package com.dorratro.sandbox.sandbox.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet

class ColorsView : RecyclerView {

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val itemAnimator = DefaultItemAnimator()
        // With change animations off, a changed item is rebound in place instead of cross-fading
        // between old and new views.
        itemAnimator.supportsChangeAnimations = false
        this@ColorsView.itemAnimator = itemAnimator
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
    }

    override fun scrollToPosition(position: Int) {
        // Halting any running fling first keeps it from carrying the list past the requested item.
        stopScroll()

        val layoutManager = layoutManager
        if (layoutManager is LinearLayoutManager) {
            // An offset of 0 pins the item to the start edge, rather than just scrolling it into
            // view.
            layoutManager.scrollToPositionWithOffset(position, 0)
        } else {
            layoutManager!!.scrollToPosition(position)
        }
        awakenScrollBars()
    }

    fun setSelection(position: Int) {
        if (adapter is ColorPaletteAdapter) {
            (adapter as ColorPaletteAdapter).setSelectedPosition(position)
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // An adapter must be attached before visibility changes, since the !! throws on null.
        adapter!!.notifyDataSetChanged()
    }
}
