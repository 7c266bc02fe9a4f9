/*
 * Keeps a picture's right colours, its mask, each cell's colour number and the colour painted in
 * each cell, and turns touches into cell paints. setBitmaps sizes the painted grid from the
 * picture and setColorNumbers supplies the numbers; until both are set, paintAt finds no numbered
 * cell and paints nothing. onTouchEvent sends taps and long-press drags to paintAt. paintAt checks
 * the cell, writes the drawing colour, redraws and tells the CellListener, then scans the grid to
 * decide whether a colour or the whole picture is done. onDraw and paintAt share one layout of
 * square cells centred in the view.
 */
package com.dorratro.sandbox.sandbox.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * The colouring board: one cell per picture pixel, indexed [x][y], scaled to fit the view. A tap
 * paints the cell under it; after a long press, moving the finger paints every cell it passes.
 */
class PixelGridView(context: Context) : View(context) {

    interface CellListener {
        fun onCellPainted(x: Int, y: Int, color: Int)
        fun onPaintingStarted()
        /**
         * Every cell of one number holds that number's colour.
         */
        fun onColorPicked(color: Int)
        /**
         * Every numbered cell holds its right colour.
         */
        fun onCompleted()
    }

    private var bitmap: Bitmap? = null
    private var mask: Bitmap? = null
    /**
     * The colour painted in each cell, 0 where none is.
     */
    private var colored: Array<IntArray> = emptyArray()
    /**
     * Each cell's colour number, 0 where the cell is not paintable.
     */
    private var numbers: Array<IntArray> = emptyArray()
    private var numberedCount = 0
    private var drawingColor = Color.TRANSPARENT
    private var listener: CellListener? = null

    private var longPressed = false
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Posted on each touch down; if the finger is still down after the long-press timeout, it
     * turns on drag painting and at once paints the cell under the latest touch point.
     */
    private val longPress = Runnable {
        longPressed = true
        paintAt(lastX, lastY)
    }

    private val cellPaint = Paint()
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textAlign = Paint.Align.CENTER
    }

    fun setBitmaps(bitmap: Bitmap, mask: Bitmap, array: Array<IntArray>?) {
        this.bitmap = bitmap
        this.mask = mask
        // Missing or short rows of array read as 0 and extra ones are dropped: a saved [[1]] on a
        // 16 by 16 picture gives 1 at [0][0] and 0 elsewhere.
        colored = Array(bitmap.width) { x -> IntArray(bitmap.height) { y -> array?.getOrNull(x)?.getOrNull(y) ?: 0 } }
        invalidate()
    }

    fun setColorNumbers(numbers: Array<IntArray>, count: Int) {
        this.numbers = numbers
        numberedCount = count
        invalidate()
    }

    /**
     * Color.TRANSPARENT, the palette's eraser, clears the cells it paints.
     */
    fun setDrawingColor(color: Int) {
        drawingColor = color
    }

    fun setCellListener(listener: CellListener) {
        this.listener = listener
    }

    fun clearColoring() {
        colored.forEach { it.fill(0) }
    }

    fun getColoredCells(): Array<IntArray> = Array(colored.size) { colored[it].copyOf() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                listener?.onPaintingStarted()
                longPressed = false
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
            }
            // lastX and lastY still hold the previous event's point here, since they are updated
            // only after this when.
            MotionEvent.ACTION_MOVE -> if (longPressed) paintLine(lastX, lastY, event.x, event.y)
            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPress)
                if (!longPressed) paintAt(event.x, event.y)
            }
            MotionEvent.ACTION_CANCEL -> removeCallbacks(longPress)
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val mask = mask ?: return
        val size = cellSize()
        val originX = offsetX()
        val originY = offsetY()
        numberPaint.textSize = size / 2
        for (x in colored.indices) {
            for (y in colored[x].indices) {
                val left = originX + x * size
                val top = originY + y * size
                cellPaint.color = if (colored[x][y] != 0) colored[x][y] else mask.getPixel(x, y)
                canvas.drawRect(left, top, left + size, top + size, cellPaint)
                val number = numberAt(x, y)
                if (colored[x][y] == 0 && number != 0) {
                    canvas.drawText("$number", left + size / 2, top + size * 3 / 4, numberPaint)
                }
            }
        }
    }

    /**
     * Paints every cell on the way from one touch point to the next, half a cell at a time.
     */
    private fun paintLine(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        // Steps of at most half a cell keep the line from skipping a cell: with 25 px cells, a 60
        // px move gives 4.8, so 5 steps ending at 12, 24, 36, 48 and 60 px.
        val steps = (maxOf(Math.abs(toX - fromX), Math.abs(toY - fromY)) / (cellSize() / 2)).toInt() + 1
        for (i in 1..steps) {
            paintAt(fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps)
        }
    }

    private fun paintAt(touchX: Float, touchY: Float) {
        val bitmap = bitmap ?: return
        // floor sends a touch left of the grid to -1 rather than 0, so numberAt gives 0 and the
        // touch paints nothing.
        val x = Math.floor(((touchX - offsetX()) / cellSize()).toDouble()).toInt()
        val y = Math.floor(((touchY - offsetY()) / cellSize()).toDouble()).toInt()
        val number = numberAt(x, y)
        // A cell already in the drawing colour is skipped so the listener is not told twice.
        if (number == 0 || colored[x][y] == drawingColor) return
        // A cell holding its right colour stays: its palette item may already be done.
        val rightColor = bitmap.getPixel(x, y)
        if (colored[x][y] == rightColor) return

        colored[x][y] = drawingColor
        invalidate()
        listener?.onCellPainted(x, y, drawingColor)

        // onColorPicked needs this paint to be right and no cell of the same number left wrong;
        // this check and the next rescan the whole grid after every paint.
        if (drawingColor == rightColor && cellsWhere { n, cell, right -> n == number && cell != right } == 0) {
            listener?.onColorPicked(rightColor)
        }
        if (cellsWhere { n, cell, right -> n != 0 && cell == right } == numberedCount) {
            listener?.onCompleted()
        }
    }

    private fun cellsWhere(test: (number: Int, cell: Int, right: Int) -> Boolean): Int {
        val bitmap = bitmap ?: return 0
        var count = 0
        for (x in colored.indices) {
            for (y in colored[x].indices) {
                if (test(numberAt(x, y), colored[x][y], bitmap.getPixel(x, y))) count++
            }
        }
        return count
    }

    private fun numberAt(x: Int, y: Int) = numbers.getOrNull(x)?.getOrNull(y) ?: 0

    private fun columns() = Math.max(colored.size, 1)

    private fun rows() = Math.max(colored.firstOrNull()?.size ?: 0, 1)

    /**
     * A 16 by 16 picture in a 400 by 600 view gives min(25, 37.5) = 25, and offsetY then centres
     * the grid at (600 - 400) / 2 = 100.
     */
    private fun cellSize() = Math.max(Math.min(width.toFloat() / columns(), height.toFloat() / rows()), 1f)

    private fun offsetX() = (width - cellSize() * columns()) / 2

    private fun offsetY() = (height - cellSize() * rows()) / 2
}
