/*
 * Keeps the purchased flag and three usage counters in the private "subs_prefs" shared
 * preferences, with reads defaulting to false or 0. Each increment reads the stored value and
 * writes one more with apply, which saves in the background.
 */
package com.dorratro.sandbox.sandbox.ui.subscriptions

import android.content.Context

class SubscriptionPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("subs_prefs", Context.MODE_PRIVATE)

    var isInAppPurchased: Boolean
        get() = prefs.getBoolean("is_inapp_purchased", false)
        set(value) {
            prefs.edit().putBoolean("is_inapp_purchased", value).apply()
        }

    /**
     * The read comes through appStartCount: with nothing stored it starts from 0, so the first
     * call stores 1.
     */
    fun incrementAppStartCount() {
        prefs.edit().putInt("app_start_count", appStartCount + 1).apply()
    }

    val appStartCount: Int
        get() = prefs.getInt("app_start_count", 0)

    fun incrementColoringStartCount() {
        prefs.edit().putInt("coloring_start_count", coloringStartCount + 1).apply()
    }

    val coloringStartCount: Int
        get() = prefs.getInt("coloring_start_count", 0)

    fun incrementColoredCellsCount() {
        prefs.edit().putInt("colored_cells_count", coloredCellsCount + 1).apply()
    }

    val coloredCellsCount: Int
        get() = prefs.getInt("colored_cells_count", 0)
}
