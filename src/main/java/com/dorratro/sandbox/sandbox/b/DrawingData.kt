/*
 * Holds one point's position and color, plus an id derived from the current time.
 */
package com.dorratro.sandbox.sandbox.b

data class DrawingData(var x: Int, var y: Int, var color: Int, val id: Int = (System.currentTimeMillis() shl 8 ushr 32).toInt())
