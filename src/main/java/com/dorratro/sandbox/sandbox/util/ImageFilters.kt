/*
 * Turns a picture into a grayscale copy through mapPixels, keeping each pixel's alpha and taking
 * the grey from brightness().
 */
package com.dorratro.sandbox.sandbox.util

import android.graphics.Bitmap
import android.graphics.Color

object ImageFilters {

    /**
     * A grayscale copy; alpha is kept.
     */
    fun toGrayscale(bitmap: Bitmap): Bitmap = bitmap.mapPixels { pixel ->
        val grey = brightness(pixel)
        Color.argb(Color.alpha(pixel), grey, grey, grey)
    }
}
