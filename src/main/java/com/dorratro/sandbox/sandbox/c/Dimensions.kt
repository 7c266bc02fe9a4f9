/*
 * Converts dp to pixels by scaling with densityDpi / 160; for example, 10dp at 320 dpi gives 20px.
 */
package com.dorratro.sandbox.sandbox.c

import android.content.Context

fun Context.dpToPx(dp: Float) = resources.displayMetrics.densityDpi / 160f * dp
