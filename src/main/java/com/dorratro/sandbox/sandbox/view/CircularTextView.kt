package com.dorratro.sandbox.sandbox.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView

class CircularTextView : TextView {

    /**
     * Stored in pixels and 0 until setStrokeWidth is called, so no ring shows.
     */
    private var strokeWidth: Float = 0f
    private var strokeColor: Int = 0
    private var fillColor: Int = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun draw(canvas: Canvas) {
        val circleBackgroundPaint = Paint()
        circleBackgroundPaint.color = fillColor
        circleBackgroundPaint.flags = Paint.ANTI_ALIAS_FLAG

        val strokePaint = Paint()
        strokePaint.color = strokeColor
        strokePaint.flags = Paint.ANTI_ALIAS_FLAG

        // Square the view to its larger side, then draw the stroke ring with the fill inside it
        var size = if (height < width) width else height
        val radius = size / 2
        // Resized only while not square: setHeight and setWidth request a new layout each call
        if (height != width) {
            height = size
            width = size
        }
        canvas.drawCircle((size / 2).toFloat(), (size / 2).toFloat(), radius.toFloat(), strokePaint)
        // Drawn over the stroke circle, leaving a ring strokeWidth wide; size 100 with strokeWidth
        // 6 gives radii 50 and 44.
        canvas.drawCircle((size / 2).toFloat(), (size / 2).toFloat(), radius.toFloat() - strokeWidth, circleBackgroundPaint)

        // Called last so the text paints on top of both circles.
        super.draw(canvas)
    }

    fun setStrokeWidth(dp: Int) {
        val r = context.resources
        // dp to pixels: density 2.0 and 3 dp give 6.
        strokeWidth = r.displayMetrics.density * dp
    }
}
