/*
 * Shows a finished coloring by fading a grayscale copy away, and offers share, back-to-menu and
 * remove-ads actions. Button clicks go to the presenter, which calls back into the view methods
 * here. setupView must assign presenter before onCreate reaches presenter.load, or the lateinit
 * read throws. The application's isInAppPurchased flag gates ads: when it is set, the remove-ads
 * button is hidden and the interstitial is skipped. The remove-ads purchase runs through the
 * application's in-app handler, so this activity must forward onActivityResult to it.
 */
package com.dorratro.sandbox.sandbox.ui.finish

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import com.dorratro.inapplibrary.IaProduct
import com.dorratro.inapplibrary.IaPurchaser
import com.dorratro.sandbox.R
import com.dorratro.sandbox.sandbox.ColoringApplication
import com.dorratro.sandbox.sandbox.SmoothDrawableWrapper
import com.dorratro.sandbox.sandbox.base.Contract
import com.dorratro.sandbox.sandbox.base.MvpActivity
import com.dorratro.sandbox.sandbox.ui.myworks.Coloring
import com.dorratro.sandbox.sandbox.ui.myworks.MyWorksActivity
import com.dorratro.sandbox.sandbox.util.ImageFilters
import com.dorratro.sandbox.sandbox.c.ImmersiveHelper
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.thirdparty.util.AdConditions
import kotlinx.android.synthetic.main.activity_finish_screen.*

class FinishActivity : MvpActivity<FinishContract.View>(), FinishContract.View {

    // Assigned in setupView and handed to the base class through createPresenter; reading it
    // before that throws.
    lateinit var presenter: FinishContract.Presenter
    // Counts onResume calls for this instance so the interstitial is offered only once; a
    // recreated activity starts again at zero.
    private var resumeCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveHelper.setupImmersiveMode(this)
        setContentView(R.layout.activity_finish_screen)

        // getDrawable can return null, and in that case the black tint is skipped by the safe
        // call.
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_up_24dp)
        upArrow?.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
        supportActionBar?.setHomeAsUpIndicator(upArrow)

        // Expects the NAME extra that start sets.
        val name = intent.getStringExtra(NAME)
        // The loaded coloring arrives later through showColoring.
        presenter.load(name)

        btn_share.setOnClickListener { presenter.onShareClicked() }
        btn_menu.setOnClickListener { presenter.goToMenu() }
        btn_remove_ads.setOnClickListener { presenter.onRemoveAdsClicked() }
        // Checked only once, at creation; a purchase made later hides the button in purchaseSku's
        // success handler instead.
        if ((application as ColoringApplication).prefs.isInAppPurchased) {
            btn_remove_ads.visibility = View.INVISIBLE
        }
        Answers.getInstance().logCustom(CustomEvent("coloring_finished")
                .putCustomAttribute("name", intent.getStringExtra(NAME))
        )
    }

    override fun onResume() {
        super.onResume()
        resumeCount++
        // The interstitial is only offered on the first resume
        if (resumeCount == 1 && !AdConditions.shouldSkipInterstitial(this)) {
            // Even on the first resume, an ad-free purchase skips the ad; interstitialAd may also
            // be null, and then nothing is shown.
            if (!(application as ColoringApplication).prefs.isInAppPurchased) {
                (application as ColoringApplication).interstitialAd?.show()
            }
        }
    }

    // Starts MyWorksActivity instead of running the default back behaviour, so this activity is
    // not finished here and stays below the new one.
    override fun onBackPressed() {
        val intent = Intent(this, MyWorksActivity::class.java)
        startActivity(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplies immersive mode every time focus changes, for example after a dialog or the
        // share chooser closes.
        ImmersiveHelper.applyImmersive(this, hasFocus)
    }

    override fun setupView() {
        // Builds the presenter on the application's shared repository.
        presenter = FinishPresenterImpl((application as ColoringApplication).repository)
    }

    override fun createPresenter(): Contract.Presenter<FinishContract.View> {
        return presenter
    }

    // Casts coloring.drawable to BitmapDrawable, so any other drawable type throws here. The
    // grayscale copy goes into iv_grayscale and fades to alpha 0 over 1000 ms, while iv_coloring
    // holds the colored drawable.
    override fun showColoring(coloring: Coloring) {
        val bitmap = (coloring.drawable as BitmapDrawable).bitmap
        val bitmapGrayscale = ImageFilters.toGrayscale(bitmap)
        val drawableBitmap = BitmapDrawable(resources, bitmapGrayscale)
        iv_grayscale.setImageDrawable(SmoothDrawableWrapper(drawableBitmap))
        iv_coloring.setImageDrawable(SmoothDrawableWrapper(coloring.drawable))
        iv_grayscale
                .animate()
                .alpha(0f)
                .setDuration(1000)
                .start()

    }

    // Called by the presenter's goToMenu; it pushes MyWorksActivity on top just as back does.
    override fun openMyWorks() {
        val intent = Intent(this, MyWorksActivity::class.java)
        startActivity(intent)
    }

    override fun shareColoring(coloring: Coloring) {
        // Logs the name from the launch intent, not coloring.name.
        Answers.getInstance().logCustom(CustomEvent("coloring_share")
                .putCustomAttribute("name", intent.getStringExtra(NAME)))
        // The content URI is built from the coloring name plus .png, so whatever provider serves
        // that authority has to resolve that path.
        val uri = Uri.parse("content://com.dorratro.sandbox/" + coloring.name + ".png")
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + " https://share.example/app")
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)))
    }

    // Buys inapp.noads through the application's in-app handler and tags the analytics event with
    // the source finish_remove_ads.
    override fun purchaseSku(sku: String) {
        val application = application as ColoringApplication
        application.inappHandler.purchase(this, IaProduct("inapp.noads"), "finish_remove_ads", object : IaPurchaser.PurchaseCallback {
            override fun onFailure(product: IaProduct, error: Throwable) {
                // Any failure shows one generic error dialog, whose OK button only dismisses it.
                AlertDialog.Builder(this@FinishActivity)
                        .setMessage(R.string.error)
                        .setPositiveButton(android.R.string.ok, DismissClickListener)
                        .show()
            }

            override fun onSuccess(product: IaProduct) {
                // Sets the flag and drops the interstitial right away, so later ad checks find
                // nothing to show, and hides the button on this screen.
                application.prefs.isInAppPurchased = true
                application.interstitialAd = null
                btn_remove_ads.visibility = View.INVISIBLE
                btn_remove_ads.invalidate()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded so the purchaser can finish a purchase flow started from this activity.
        super.onActivityResult(requestCode, resultCode, data)
        (application as ColoringApplication).inappHandler.onActivityResult(this, requestCode, resultCode, data)
    }

    companion object {
        private const val NAME = "name"

        /**
         * Use this to open the screen; onCreate reads the name from the NAME extra set here.
         */
        fun start(context: Context, name: String) {
            context.startActivity(Intent(context, FinishActivity::class.java)
                    .putExtra(NAME, name))
        }
    }
}
