/*
 * Builds the app-wide objects once per process and keeps them in public fields: the progress
 * repository, thumbnail mapper, subscription preferences and in-app purchase manager. Each start
 * is counted. Unless the preferences already record a purchase, an interstitial ad is created that
 * shows itself on its first load on even-numbered starts and reloads after each close. A lifecycle
 * callback hands the purchase manager its first created MvpActivity for initialization, and asks
 * it to restore purchases every time such an activity starts.
 */
package com.dorratro.sandbox.sandbox

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.support.v7.app.AppCompatDelegate
import com.a.a.b
import com.dorratro.sandbox.R
import com.dorratro.sandbox.sandbox.base.MvpActivity
import com.dorratro.sandbox.sandbox.c.EmptyActivityLifecycleCallbacks
import com.dorratro.sandbox.sandbox.c.ThumbnailMapper
import com.dorratro.sandbox.sandbox.feature.inapp.InAppManager
import com.dorratro.sandbox.sandbox.ui.subscriptions.SubscriptionPrefs
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import io.fabric.sdk.android.Fabric

class ColoringApplication : Application() {

    lateinit var repository: ColoringRepository

    lateinit var mapper: ThumbnailMapper

    lateinit var prefs: SubscriptionPrefs

    var interstitialAd: InterstitialAd? = null

    lateinit var inappHandler: InAppManager

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Fabric.with(this, Crashlytics())
        repository = ColoringRepository(this)
        mapper = ThumbnailMapper(this)
        prefs = SubscriptionPrefs(this@ColoringApplication)
        // The count must go up before createInterstitialAd, because that method reads it to decide
        // whether to show the ad on load.
        prefs.incrementAppStartCount()
        inappHandler = InAppManager(prefs)
        // For a user with a recorded purchase, interstitialAd stays null for the whole process, so
        // readers of the field must handle null.
        if (!prefs.isInAppPurchased)
            interstitialAd = createInterstitialAd()
        initRateDialog()
        registerActivityLifecycleCallbacks(object : EmptyActivityLifecycleCallbacks() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is MvpActivity<*>) {
                    // The guard keeps initialization to one activity, even though every
                    // MvpActivity created passes through here.
                    if (!inappHandler.isInitialized()) {
                        inappHandler.initialize(activity)
                    }
                }
            }

            override fun onActivityStarted(activity: Activity) {
                if (activity is MvpActivity<*>) {
                    inappHandler.restorePurchases(activity)
                }
            }
        })
    }

    private fun createInterstitialAd(): InterstitialAd? {
        val ad = InterstitialAd(this)
        val adRequest = AdRequest.Builder().build()
        // Worked example: on the fourth start 4 % 2 == 0, so the first loaded ad is shown; on the
        // third start 3 % 2 == 1, so it only loads. The flag is cleared after one show, so later
        // reloads never show on their own.
        var showOnLoad = prefs.appStartCount % 2 == 0
        ad.adUnitId = getString(R.string.admob_inter_id)
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Purchase state is read again on every load, so a purchase made after the ad was
                // created stops the automatic show.
                if (prefs.isInAppPurchased) {
                    showOnLoad = false
                }
                if (showOnLoad) {
                    showOnLoad = false
                    ad.show()
                }
            }

            override fun onAdClosed() {
                super.onAdClosed()
                // Loads the next ad right after closing so one is ready; showOnLoad is already
                // false, so this reload is not shown automatically.
                ad.loadAd(adRequest)
            }
        }
        ad.loadAd(adRequest)
        return ad
    }

    private fun initRateDialog() {
        val builder = b.b_2(2, 3).apply {
            a(R.string.rta_dialog_title)
            b(R.string.rta_dialog_message)
            c(R.string.rta_dialog_ok)
            d(R.string.rta_dialog_no)
            e(R.string.rta_dialog_cancel)
        }
        b.a(builder)
    }
}
