/*
 * Pairs a coloring's name with its optional two-dimensional int array.
 */
package com.dorratro.sandbox.sandbox.ui.myworks

data class ProcessColoring (var name: String, var array: Array<IntArray>?)
