/*
 * Drives the colouring screen and its board under Robolectric, opening the apple through gallery
 * cell 0 and painting with taps and long-press drags. appleCells reads the cells that must turn
 * red from the picture asset itself, and paintAll picks palette position 1 and taps each of them;
 * position 0 is the eraser. The tests cover painting, the done mark shown as palette view type 2,
 * the finish screen, erasing after confirmation, saving on back and reopening, and PixelGridView's
 * own rules on a 2 by 1 picture.
 */
package com.dorratro.sandbox

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.dorratro.sandbox.sandbox.ColoringActivity
import com.dorratro.sandbox.sandbox.c.ImmersiveHelper
import com.dorratro.sandbox.sandbox.ui.finish.FinishActivity
import com.dorratro.sandbox.sandbox.ui.myworks.ColoringItem
import com.dorratro.sandbox.sandbox.ui.myworks.adapter.MyWorksAdapter
import com.dorratro.sandbox.sandbox.view.ColorPaletteAdapter
import com.dorratro.sandbox.sandbox.view.PixelGridView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.schedulers.Schedulers
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ColoringTest {

    /** The colouring screen saves every 10 s while started; stop its timer so it can't write into a later test's files. */
    @After
    fun stopBackgroundWork() = Schedulers.reset()

    private val red = 0xFFE53935.toInt()

    /** The apple's red cells, read from the picture itself. */
    private val appleCells: List<Pair<Int, Int>> by lazy {
        // Scans the picture's 16 by 16 pixels and keeps each position whose pixel equals red
        // exactly.
        val bitmap = BitmapFactory.decodeStream(app().assets.open("colorings/apple.png"))
        (0 until 16).flatMap { x -> (0 until 16).map { y -> x to y } }.filter { (x, y) -> bitmap.getPixel(x, y) == red }
    }

    /** Opens the apple from the gallery, as a tap on its cell does. */
    private fun openApple(): ColoringActivity {
        val gallery = startGallery().get()
        // The condition asks for a board with a nonzero width, so cell positions can be worked out
        // from its layout.
        return open(ColoringActivity::class.java, clickCell(gallery, 0)) { (board(it)?.width ?: 0) > 0 }.get()
    }

    private fun palette(coloring: ColoringActivity) = coloring.findViewById<RecyclerView>(R.id.view_colors_switch)

    private fun pickColor(coloring: ColoringActivity, position: Int) {
        val item = palette(coloring).findViewHolderForAdapterPosition(position)!!.itemView
        // Position 0 is the eraser item, clicked through its eraser image; other positions are
        // clicked through their number.
        item.findViewById<android.view.View>(if (position == 0) R.id.iv_color_eraser else R.id.tv_color_number).performClick()
    }

    private fun paintAll(coloring: ColoringActivity) {
        pickColor(coloring, 1)
        appleCells.forEach { (x, y) -> tapCell(board(coloring)!!, x, y) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun paletteType(coloring: ColoringActivity, position: Int) = palette(coloring).adapter!!.getItemViewType(position)

    @Test
    fun paletteColourPaintsTappedAndDraggedCells() {
        val coloring = openApple()
        assertEquals(2, palette(coloring).adapter!!.itemCount)
        // Drawing the numbered circle asks for no new layout.
        val number = palette(coloring).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.tv_color_number)
        number.draw(Canvas(Bitmap.createBitmap(number.width, number.height, Bitmap.Config.ARGB_8888)))
        assertFalse(number.isLayoutRequested)
        pickColor(coloring, 1)
        val view = board(coloring)!!
        tapCell(view, 3, 6)
        assertEquals(red, view.getColoredCells()[3][6])

        // A long press, then a move along column 7 paints every cell passed.
        touch(view, MotionEvent.ACTION_DOWN, cellCenter(view, 7, 3))
        // Advancing past the long-press timeout lets the posted long press run, so the following
        // move paints.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        touch(view, MotionEvent.ACTION_MOVE, cellCenter(view, 7, 13))
        touch(view, MotionEvent.ACTION_UP, cellCenter(view, 7, 13))
        // Rows 3 to 13 of column 7 are all red: the long press painted row 3 and the move filled
        // the rest.
        assertTrue((3..13).all { view.getColoredCells()[7][it] == red })
        // A long drag also brings up the long-tap tip dialog.
        assertEquals(app().getString(R.string.long_tap_tip), dialogMessage())
        // The colour is still view type 1, not done, since the apple is not fully painted.
        assertEquals(1, paletteType(coloring, 1))
    }

    @Test
    fun completedPictureMarksItsColourDoneAndOpensFinish() {
        val coloring = openApple()
        // control_ok opens the finish screen even before any cell is painted.
        shadowOf(coloring).clickMenuItem(R.id.control_ok)
        assertEquals(FinishActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)

        paintAll(coloring)
        // Type 2 marks the colour done once every apple cell is right, and completing the picture
        // starts the finish screen again, named by the extra.
        assertEquals(2, paletteType(coloring, 1))
        val finish = shadowOf(app()).nextStartedActivity
        assertEquals(FinishActivity::class.java.name, finish.component!!.className)
        assertEquals("apple", finish.getStringExtra("name"))
    }

    @Test
    fun eraseClearsBoardAndDoneMarksOnlyAfterYes() {
        val coloring = openApple()
        paintAll(coloring)
        shadowOf(coloring).clickMenuItem(R.id.control_erase)
        // Declining the erase dialog leaves the painting as it was.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(red, board(coloring)!!.getColoredCells()[3][6])

        shadowOf(coloring).clickMenuItem(R.id.control_erase)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(board(coloring)!!.getColoredCells().all { column -> column.all { it == 0 } })
        // Confirming clears every cell and turns the colour from done back to type 1.
        assertEquals(1, paletteType(coloring, 1))
    }

    @Test
    fun progressSavedOnBackShowsInGalleryAndIsRestored() {
        val coloring = openApple()
        pickColor(coloring, 1)
        tapCell(board(coloring)!!, 3, 6)
        coloring.onBackPressed()
        val saved = File(ImmersiveHelper.getStoragePath(app(), null) + "/.colorings/apple.txt")
        // Waits for the activity to finish before reading the saved file, which then holds red's
        // integer value.
        waitUntil { coloring.isFinishing }
        assertTrue(saved.readText().contains(red.toString()))

        val gallery = startGallery().get()
        val item = galleryList(gallery).let { (it.adapter as MyWorksAdapter).items[0] }
        assertEquals(1, (item as ColoringItem.ColoringItemVo).percent)
        val intent = clickCell(gallery, 0)!!
        // Reopening carries has_process, and the board restores the painted cell.
        assertTrue(intent.getBooleanExtra("has_process", false))
        val reopened = open(ColoringActivity::class.java, intent) { board(it) != null }.get()
        assertEquals(red, board(reopened)!!.getColoredCells()[3][6])
    }

    @Test
    fun eraserKeepsRightColourAndUnnumberedCellsStayBlank() {
        val coloring = openApple()
        val view = board(coloring)!!
        pickColor(coloring, 1)
        tapCell(view, 0, 0)
        tapCell(view, 3, 6)
        pickColor(coloring, 0)
        // The eraser leaves 3,6 red because it already holds its right colour.
        tapCell(view, 3, 6)
        val cells = view.getColoredCells()
        assertEquals(red, cells[3][6])
        cells[3][6] = 0
        assertTrue(cells.all { column -> column.all { it == 0 } })
    }

    @Test
    fun wrongColourIsErasableRightColourStaysAndOnlyRightMarksDone() {
        // A board built directly: red at 0,0 with number 1, white at 1,0 without one, and one
        // numbered cell in all.
        val view = PixelGridView(app())
        val picture = android.graphics.Bitmap.createBitmap(intArrayOf(red, Color.WHITE), 2, 1, android.graphics.Bitmap.Config.ARGB_8888)
        var events = ""
        view.setBitmaps(picture, picture, null)
        view.setCellListener(object : PixelGridView.CellListener {
            override fun onCellPainted(x: Int, y: Int, color: Int) { events += "painted " }
            override fun onPaintingStarted() {}
            override fun onColorPicked(color: Int) { events += "picked " }
            override fun onCompleted() { events += "completed" }
        })
        view.setColorNumbers(arrayOf(intArrayOf(1), intArrayOf(0)), 1)
        // A 200 by 100 layout gives cells of min(200 / 2, 100 / 1) = 100 px with no offset.
        view.layout(0, 0, 200, 100)
        view.setDrawingColor(Color.BLUE)
        tapCell(view, 0, 0, 2, 1)
        // Blue on a red cell is painted but neither picks the colour nor completes the picture.
        assertEquals("painted ", events)
        view.setDrawingColor(Color.TRANSPARENT)
        tapCell(view, 0, 0, 2, 1)
        assertEquals(0, view.getColoredCells()[0][0])
        view.setDrawingColor(red)
        tapCell(view, 0, 0, 2, 1)
        // Red then paints, picks the colour since no number-1 cell is wrong, and completes since 1
        // right cell equals the count of 1.
        assertEquals("painted painted painted picked completed", events)

        // A done colour's cell keeps its colour against another colour and the eraser.
        listOf(Color.BLUE, Color.TRANSPARENT).forEach { view.setDrawingColor(it); tapCell(view, 0, 0, 2, 1) }
        assertEquals(red, view.getColoredCells()[0][0])
        // Both taps return early on the right-colour check, so no events are added.
        assertEquals("painted painted painted picked completed", events)
    }

    @Test
    fun paletteViewTypes() {
        val adapter = ColorPaletteAdapter(listOf(Color.TRANSPARENT, red, Color.BLUE))
        assertEquals(listOf(0, 1, 1), (0..2).map { adapter.getItemViewType(it) })
        adapter.selectColor(Color.BLUE)
        adapter.selectColor(Color.GREEN)
        // The eraser is type 0 and colours type 1; selecting BLUE makes its item type 2, and
        // GREEN, absent from the list, changes nothing.
        assertEquals(listOf(0, 1, 2), (0..2).map { adapter.getItemViewType(it) })
    }
}
