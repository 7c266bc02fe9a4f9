/*
 * Opens the finish screen for the apple as FinishActivity.start would from the gallery, then
 * checks the picture fade, the share intent and the ways back to the gallery. Each test starts its
 * own finish screen through openFinish.
 */
package com.dorratro.sandbox

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import com.dorratro.sandbox.sandbox.ui.finish.FinishActivity
import com.dorratro.sandbox.sandbox.ui.finish.FinishPresenterImpl
import com.dorratro.sandbox.sandbox.ui.myworks.MyWorksActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FinishTest {

    /** The finish screen of the apple, started as the colouring screen starts it. */
    private fun openFinish(): FinishActivity {
        FinishActivity.start(startGallery().get(), "apple")
        return open(FinishActivity::class.java, shadowOf(app()).nextStartedActivity) {
            // Ready once the colour picture has a drawable.
            it.findViewById<ImageView>(R.id.iv_coloring).drawable != null
        }.get()
    }

    @Test
    fun picturesFadeFromGrayscaleIntoColour() {
        val finish = openFinish()
        val grayscale = finish.findViewById<ImageView>(R.id.iv_grayscale)
        assertNotNull(grayscale.drawable)
        // After 2 s of main-looper time the grayscale layer has faded fully out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0f, grayscale.alpha)
    }

    @Test
    fun shareSendsTheAssetUriThatImageProviderServes() {
        val finish = openFinish()
        finish.findViewById<Button>(R.id.btn_share).performClick()
        val chooser = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream is a content URI naming the asset file.
        assertEquals("content://com.dorratro.sandbox/apple.png", uri.toString())
        val size = app().assets.open("colorings/apple.png").readBytes().size.toLong()
        // Opening the URI through the content resolver gives exactly the asset's length, so the
        // provider serves that file.
        assertEquals(size, app().contentResolver.openAssetFileDescriptor(uri, "r")!!.length)

        // Before its picture has loaded, Share does nothing.
        finish.presenter = FinishPresenterImpl(app().repository).apply { attachView(finish) }
        // The fresh presenter is attached but has loaded nothing yet.
        finish.findViewById<Button>(R.id.btn_share).performClick()
        // Reading nextStartedActivity above took the chooser off the queue, so null means this
        // click started nothing.
        assertNull(shadowOf(app()).nextStartedActivity)
    }

    @Test
    fun menuButtonAndBackOpenTheGallery() {
        val finish = openFinish()
        finish.findViewById<Button>(R.id.btn_menu).performClick()
        assertEquals(MyWorksActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
        // Back leads to the gallery just as the menu button does.
        finish.onBackPressed()
        assertEquals(MyWorksActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
    }
}
