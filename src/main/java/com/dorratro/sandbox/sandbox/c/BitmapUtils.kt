package com.dorratro.sandbox.sandbox.c

import android.graphics.Bitmap

object BitmapUtils {

    /**
     * A mutable ARGB copy, since setPixel needs one.
     */
    fun toMutable(bitmap: Bitmap): Bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
}
