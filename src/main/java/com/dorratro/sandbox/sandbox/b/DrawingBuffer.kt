/*
 * Collects drawn points as DrawingData entries in a concurrent queue, appending each new point at
 * the tail.
 */
package com.dorratro.sandbox.sandbox.b

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

class DrawingBuffer {

    private val queue: Queue<DrawingData> = ConcurrentLinkedQueue()

    fun addPoint(x: Int, y: Int, color: Int) {
        queue.add(DrawingData(x, y, color))
    }

}
