// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves: no ad
// network is reached. Loading marks an ad loaded at once, showing an interstitial is logged, and the
// banner is a plain bar with the word "Ad".
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.widget.TextView

private const val TAG = "Ads"

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdClosed() {}
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    var isLoaded: Boolean = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    /**
     * Shows a loaded ad once; the ad is closed at once and must be loaded again.
     */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        Log.i(TAG, "interstitial shown: $adUnitId")
        adListener?.onAdClosed()
    }
}

class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null
        set(value) {
            field = value
            minHeight = ((value?.height ?: 0) * resources.displayMetrics.density).toInt()
        }

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
    }

    fun loadAd(request: AdRequest) {
        Log.i(TAG, "banner loaded: $adUnitId")
    }

    fun resume() {}

    fun pause() {}

    fun destroy() {}
}
