/*
 * Models the grid's two cell kinds: a named coloring with percent, or promo.
 */
package com.dorratro.sandbox.sandbox.ui.myworks

import android.graphics.drawable.Drawable

sealed class ColoringItem {
    data class ColoringItemVo(var name: String, var drawable: Drawable, var percent: Int) : ColoringItem()
    class PromoItem : ColoringItem()
}
