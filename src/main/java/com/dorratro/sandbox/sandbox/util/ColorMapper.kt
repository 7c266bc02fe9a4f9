package com.dorratro.sandbox.sandbox.util

import android.graphics.Bitmap
import android.graphics.Color

object ColorMapper {

    /**
     * The picture as the board shows it before painting: each colourable pixel becomes a light grey
     * from its brightness; white and transparent pixels stay as they are.
     */
    fun createMask(bitmap: Bitmap): Bitmap = bitmap.mapPixels { pixel ->
        if (pixel == Color.WHITE || pixel == Color.TRANSPARENT) {
            pixel
        } else {
            val grey = 200 + brightness(pixel) * 55 / 255
            Color.rgb(grey, grey, grey)
        }
    }
}

/**
 * Brightness from 0 to 255, weighted as the eye sees the channels.
 */
internal fun brightness(pixel: Int) =
        (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000

/**
 * A new ARGB bitmap of the same size with [transform] applied to every pixel.
 */
internal fun Bitmap.mapPixels(transform: (Int) -> Int): Bitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    for (i in pixels.indices) pixels[i] = transform(pixels[i])
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
