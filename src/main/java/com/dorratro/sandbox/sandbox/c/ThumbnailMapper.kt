/*
 * Maps Coloring records to list items that hold the name, a thumbnail and a count of colored
 * pixels. The thumbnail is a mutable bitmap from the coloring's drawable, with every nonzero array
 * entry painted over it, wrapped in SmoothDrawableWrapper.
 */
package com.dorratro.sandbox.sandbox.c

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.dorratro.sandbox.sandbox.ColoringApplication
import com.dorratro.sandbox.sandbox.SmoothDrawableWrapper
import com.dorratro.sandbox.sandbox.ui.myworks.Coloring
import com.dorratro.sandbox.sandbox.ui.myworks.ColoringItem
import com.dorratro.sandbox.sandbox.ui.myworks.ColoringItem.ColoringItemVo

class ThumbnailMapper(private val application: ColoringApplication) {

    fun toItem(coloring: Coloring): ColoringItemVo
            = ColoringItemVo(coloring.name, buildThumbnail(coloring), countColoredPixels(coloring))

    fun toItems(collection: Collection<Coloring>): Collection<ColoringItem> = collection.map { toItem(it) }

    /**
     * An entry counts as colored when it is nonzero; a null array gives 0.
     */
    private fun countColoredPixels(coloring: Coloring): Int {
        var count = 0
        coloring.array?.forEach { row ->
            row.forEach { pixel ->
                if (pixel != 0) count++
            }
        }
        return count
    }

    private fun buildThumbnail(coloring: Coloring): Drawable {
        // Requires the coloring's drawable to be a BitmapDrawable, because the cast throws
        // ClassCastException for any other type.
        val bitmap = BitmapUtils.toMutable((coloring.drawable as BitmapDrawable).bitmap)
        // The outer index is used as x and the inner index as y, so array[2][5] sets pixel (2, 5);
        // a null array leaves the bitmap as it is.
        coloring.array?.forEachIndexed { x, row ->
            row.forEachIndexed { y, pixel ->
                if (pixel != 0) bitmap.setPixel(x, y, pixel)
            }
        }
        return SmoothDrawableWrapper(BitmapDrawable(application.resources, bitmap))
    }

}
