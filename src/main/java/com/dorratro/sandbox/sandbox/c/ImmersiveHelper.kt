/*
 * Static helpers for full-screen display and storage paths. setupImmersiveMode first removes the
 * title bar and sets the fullscreen window flags, then hides the status and navigation bars.
 * applyImmersive only re-hides the bars when immersive is true.
 */
package com.dorratro.sandbox.sandbox.c

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager

class ImmersiveHelper {

    companion object {

        fun setupImmersiveMode(activity: Activity) {
            setFullscreen(activity)
            hideSystemUi(activity)
        }

        fun applyImmersive(activity: Activity, immersive: Boolean) {
            if (immersive) hideSystemUi(activity)
        }

        /**
         * Uses the app-specific external directory for the given type and falls back to internal
         * filesDir when getExternalFilesDir returns null.
         */
        fun getStoragePath(context: Context, type: String?): String {
            return context.getExternalFilesDir(type)?.absolutePath ?: context.filesDir.absolutePath
        }

        fun setFullscreen(activity: Activity) {
            // requestWindowFeature must be called before the content view is set, so this has to
            // run early in onCreate.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE)
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        }

        fun hideSystemUi(activity: Activity) {
            // With IMMERSIVE_STICKY, a swipe shows the bars temporarily and they hide again on
            // their own.
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

    }

}
