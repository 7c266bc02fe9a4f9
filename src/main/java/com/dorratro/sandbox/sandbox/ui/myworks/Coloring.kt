/*
 * Carries a coloring's name, drawable and optional two-dimensional int array.
 */
package com.dorratro.sandbox.sandbox.ui.myworks

import android.graphics.drawable.Drawable

data class Coloring(val name: String, var drawable: Drawable, var array: Array<IntArray>?)
