/*
 * Checks app start, the gallery list and its drawer, the picture repository and the rate dialog
 * under Robolectric. saveProgress writes a picture's progress as JSON into the .colorings folder
 * of the app's storage path, where the repository pairs it with a picture by file name. rateState
 * rewrites the rate dialog's stored install time and launch count so a start can be made due or
 * not due. Results are read back from the adapter's items, started intents, logs and the latest
 * alert dialog.
 */
package com.dorratro.sandbox

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.design.widget.NavigationView
import android.view.View
import android.widget.TextView
import com.dorratro.sandbox.sandbox.ColoringRepository
import com.dorratro.sandbox.sandbox.c.ImmersiveHelper
import com.dorratro.sandbox.sandbox.c.ThumbnailMapper
import com.dorratro.sandbox.sandbox.ui.myworks.Coloring
import com.dorratro.sandbox.sandbox.ui.myworks.ColoringItem
import com.dorratro.sandbox.sandbox.ui.myworks.MyWorksContract
import com.dorratro.sandbox.sandbox.ui.myworks.MyWorksPresenter
import com.dorratro.sandbox.sandbox.ui.myworks.adapter.MyWorksAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import rx.observers.TestSubscriber
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    private fun items(gallery: android.app.Activity) = (galleryList(gallery).adapter as MyWorksAdapter).items

    private fun saveProgress(name: String, json: String) {
        val dir = File(ImmersiveHelper.getStoragePath(app(), null), ".colorings").apply { mkdirs() }
        File(dir, "$name.txt").writeText(json)
    }

    @Test
    fun startSetsUpTheAppAndTheFirstScreenStartsThePurchaser() {
        val app = app()
        // The test application's own start counts as the first launch and creates the
        // interstitial, but the purchaser waits for the first screen.
        assertEquals(1, app.prefs.appStartCount)
        assertTrue(app.interstitialAd != null)
        assertFalse(app.inappHandler.isInitialized())
        startGallery()
        assertTrue(app.inappHandler.isInitialized())
    }

    @Test
    fun galleryListsPicturesWithPromoThirdAndVipBadge() {
        saveProgress("tree", "[[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],[0,0,0,0,0,0,0,0,0,0,0,0,0,-12345,0,0]]")
        val gallery = startGallery().get()
        val items = items(gallery)
        // Pictures come in list order with the promo cell third; null marks the item that is not a
        // picture.
        assertEquals(listOf("apple", "tree", null, "vip_gem"), items.map { (it as? ColoringItem.ColoringItemVo)?.name })
        assertTrue(items[2] is ColoringItem.PromoItem)
        // tree's single nonzero cell makes 1 percent.
        assertEquals(1, (items[1] as ColoringItem.ColoringItemVo).percent)
        val badge = { position: Int -> galleryList(gallery).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tv_type) }
        assertEquals(View.GONE, badge(0).visibility)
        assertEquals(View.VISIBLE, badge(3).visibility)
        // Only the vip_gem cell shows its badge, reading VIP.
        assertEquals("VIP", badge(3).text.toString())

        // With a single picture the promo cell comes after it.
        val onePicture = object : MyWorksContract.Model {
            override fun getColorings() = ColoringRepository(app()).loadAll().map { it.take(1) }
        }
        // A presenter on a model with one picture is attached to the same gallery, which then
        // shows 2 items.
        MyWorksPresenter(onePicture, ThumbnailMapper(app())).attachView(gallery)
        waitUntil { items(gallery).size == 2 }
        assertTrue(items(gallery)[1] is ColoringItem.PromoItem)
    }

    @Test
    fun repositoryPairsProgressByNameAndDropsProgressWithoutPicture() {
        // With nothing saved, every picture loads without progress.
        assertTrue(ColoringRepository(app()).loadAll().toBlocking().first().all { it.array == null })
        // Asked for progress that isn't saved, loading signals the error and nothing after it.
        val missing = TestSubscriber<Coloring>()
        ColoringRepository(app()).loadColoring("apple", true).unsafeSubscribe(missing)
        assertEquals(1, missing.onErrorEvents.size)
        missing.assertNoValues()
        missing.assertNotCompleted()
        saveProgress("apple", "[[1]]")
        saveProgress("ghost", "[[2]]")
        val colorings = ColoringRepository(app()).loadAll().toBlocking().first()
        // ghost's progress has no picture and is dropped; apple's [[1]] is read into its array and
        // tree stays without one.
        assertEquals(listOf("apple", "tree", "vip_gem"), colorings.map { it.name })
        assertEquals(1, colorings[0].array!![0][0])
        assertNull(colorings[1].array)
    }

    @Test
    fun promoCellLogsEventAndOpensStorePage() {
        val gallery = startGallery().get()
        val intent = clickCell(gallery, 2)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The promo cell opens a store details link with the market scheme.
        assertTrue(intent.dataString!!.startsWith("market://details?id=com.dorratro.funnypixels"))
        // The click is also logged under the tag the test reads.
        assertTrue(ShadowLog.getLogsForTag("Answers").any { it.msg.startsWith("promo_item_clicked") })
    }

    @Test
    fun promoFallsBackToWebPageWhenNoAppTakesMarketLink() {
        val gallery = startGallery().get()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dorratro.funnypixels&referrer=utm_source%3Dworks_promotion"))
        shadowOf(app().packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // With activity checking on, the market link finds no handler, as only the web form has
        // one registered, so the promo opens that web page.
        shadowOf(app()).checkActivities(true)
        assertEquals(web.dataString, clickCell(gallery, 2)!!.dataString)
    }

    @Test
    fun drawerRatesSharesAndClosesOnBackFirst() {
        val gallery = startGallery().get()
        val menu = gallery.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.nav_rate, 0)
        // Rate opens this app's store page.
        assertEquals("market://details?id=com.dorratro.sandbox", shadowOf(app()).nextStartedActivity.dataString)
        menu.performIdentifierAction(R.id.nav_share, 0)
        val chooser = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Share wraps a text intent in a chooser, its text starting with share_text.
        assertTrue(text.startsWith(app().getString(R.string.share_text)))

        val drawer = gallery.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        gallery.onBackPressed()
        // With the drawer open, back only closes it; the second back, with it closed, finishes the
        // gallery.
        assertFalse(gallery.isFinishing)
        drawer.closeDrawer(GravityCompat.START, false)
        gallery.onBackPressed()
        assertTrue(gallery.isFinishing)
    }

    private fun rateState(installedDaysAgo: Long, launches: Int) {
        // install_time is now minus the given days and launch_times the given count; commit writes
        // them before the next start reads them.
        app().getSharedPreferences("rate_dialog", Context.MODE_PRIVATE).edit()
                .putLong("install_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(installedDaysAgo))
                .putInt("launch_times", launches).commit()
    }

    @Test
    fun rateDialogShowsOnceDue() {
        startGallery()
        startGallery()
        // Two fresh starts are not due.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        rateState(installedDaysAgo = 2, launches = 2)
        startGallery()
        // 2 days and 2 launches make the next start show the rate dialog with its title and OK
        // text.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app().getString(R.string.rta_dialog_title), shadowOf(dialog).title)
        assertEquals(app().getString(R.string.rta_dialog_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
    }

    @Test
    fun rateDialogLaterWaitsAgainAndNoThanksStopsIt() {
        rateState(installedDaysAgo = 3, launches = 5)
        startGallery()
        // Clicks a button on the latest dialog, runs the looper, then resets the dialog record so
        // the next null check sees only new dialogs.
        val answer = { which: Int ->
            ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.reset()
        }
        answer(DialogInterface.BUTTON_NEUTRAL)
        startGallery()
        // After Later, the next start shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        rateState(installedDaysAgo = 3, launches = 5)
        startGallery()
        answer(DialogInterface.BUTTON_NEGATIVE)
        rateState(installedDaysAgo = 3, launches = 5)
        startGallery()
        // After No thanks, even a due state shows nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
