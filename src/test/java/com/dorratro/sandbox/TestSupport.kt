package com.dorratro.sandbox

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import com.dorratro.sandbox.sandbox.ColoringApplication
import com.dorratro.sandbox.sandbox.ui.myworks.MyWorksActivity
import com.dorratro.sandbox.sandbox.view.PixelGridView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

fun app() = RuntimeEnvironment.getApplication() as ColoringApplication

/**
 * Runs the main looper until [done] holds, letting the app's background work (Rx io threads) post
 * its results; fails after five seconds.
 */
fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        Thread.sleep(10)
    }
}

/** The gallery, started as the launcher starts it, with its cells loaded. */
fun startGallery(): ActivityController<MyWorksActivity> {
    val controller = Robolectric.buildActivity(MyWorksActivity::class.java).setup()
    waitUntil { galleryList(controller.get()).childCount > 0 }
    return controller
}

fun galleryList(activity: Activity) = activity.findViewById<RecyclerView>(R.id.works_list)

/** Clicks the gallery cell at [position] and returns the intent it started. */
fun clickCell(gallery: Activity, position: Int): Intent? {
    galleryList(gallery).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    return shadowOf(app()).nextStartedActivity
}

/** Builds the activity that [intent] names, runs it to resumed and lets its loading finish. */
fun <T : Activity> open(type: Class<T>, intent: Intent?, loaded: (T) -> Boolean = { true }): ActivityController<T> {
    assertTrue("expected ${type.simpleName}, got $intent", intent?.component?.className == type.name)
    val controller = Robolectric.buildActivity(type, intent).setup()
    waitUntil { loaded(controller.get()) }
    return controller
}

fun board(activity: Activity): PixelGridView? = activity.findViewById(R.id.view_game)

/** The board's centre of cell [x], [y] in view coordinates, for a [columns] by [rows] picture. */
fun cellCenter(view: PixelGridView, x: Int, y: Int, columns: Int = 16, rows: Int = 16): Pair<Float, Float> {
    val size = minOf(view.width.toFloat() / columns, view.height.toFloat() / rows)
    return (view.width - size * columns) / 2 + (x + 0.5f) * size to (view.height - size * rows) / 2 + (y + 0.5f) * size
}

fun touch(view: PixelGridView, action: Int, at: Pair<Float, Float>) {
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.first, at.second, 0))
}

fun tapCell(view: PixelGridView, x: Int, y: Int, columns: Int = 16, rows: Int = 16) {
    touch(view, MotionEvent.ACTION_DOWN, cellCenter(view, x, y, columns, rows))
    touch(view, MotionEvent.ACTION_UP, cellCenter(view, x, y, columns, rows))
}

/** The support library's dialog shown last, or null. */
fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as? android.support.v7.app.AlertDialog

/** Clicks a button of the latest dialog; its listener runs through the main looper. */
fun clickDialogButton(which: Int) {
    latestDialog()!!.getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun dialogMessage() = latestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()

/** How many interstitials the ads stand-in has shown. */
fun interstitialsShown() = org.robolectric.shadows.ShadowLog.getLogsForTag("Ads").count { it.msg.startsWith("interstitial shown") }
