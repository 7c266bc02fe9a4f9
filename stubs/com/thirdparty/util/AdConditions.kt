// Stand-in for a third-party ad rule that no registry here serves: it never skips an interstitial.
package com.thirdparty.util

import android.content.Context

object AdConditions {
    fun shouldSkipInterstitial(context: Context) = false
}
