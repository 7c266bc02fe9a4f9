/*
 * Wraps a drawable and draws it with the bitmap-filter paint flag cleared, so scaled bitmaps are
 * drawn unfiltered.
 */
package com.dorratro.sandbox.sandbox

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.drawable.Drawable
import android.support.v7.graphics.drawable.DrawableWrapper

class SmoothDrawableWrapper(drawable: Drawable) : DrawableWrapper(drawable) {
    /**
     * The first argument lists flags to clear and the second lists flags to set, so
     * FILTER_BITMAP_FLAG is removed and nothing is added.
     */
    private val filter = PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0)

    @SuppressLint("RestrictedApi")
    override fun draw(canvas: Canvas) {
        // The previous filter is saved and put back after drawing, so later drawing on the same
        // canvas is unaffected.
        val drawFilter = canvas.drawFilter
        canvas.drawFilter = filter
        super.draw(canvas)
        canvas.drawFilter = drawFilter
    }
}
