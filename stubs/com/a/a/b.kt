// Replacement for a rate-this-app dialog library that no registry here serves under this name. It
// keeps the install time and a launch count in SharedPreferences and asks for a rating once both
// the configured days and launches are reached, until the user rates or says no.
package com.a.a

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.TimeUnit

class b private constructor() {

    /** When to ask, and the dialog's texts as string resources. */
    class Config(val installDays: Int, val launchTimes: Int) {
        var title = 0
        var message = 0
        var rate = 0
        var no = 0
        var later = 0

        fun a(res: Int) { title = res }
        fun b(res: Int) { message = res }
        fun c(res: Int) { rate = res }
        fun d(res: Int) { no = res }
        fun e(res: Int) { later = res }
    }

    companion object {
        private const val PREFS = "rate_dialog"
        private const val KEY_INSTALL_TIME = "install_time"
        private const val KEY_LAUNCH_TIMES = "launch_times"
        private const val KEY_OPT_OUT = "opt_out"

        private var config: Config? = null

        fun b_2(installDays: Int, launchTimes: Int) = Config(installDays, launchTimes)

        fun a(config: Config) {
            this.config = config
        }

        /** Records the install time on the first call and counts a launch on each. */
        fun a(context: Context) {
            val prefs = prefs(context)
            val edit = prefs.edit()
            if (!prefs.contains(KEY_INSTALL_TIME)) edit.putLong(KEY_INSTALL_TIME, System.currentTimeMillis())
            edit.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply()
        }

        /** Shows the dialog when it is due. */
        fun b(context: Context) {
            val config = config ?: return
            val prefs = prefs(context)
            val installed = prefs.getLong(KEY_INSTALL_TIME, System.currentTimeMillis())
            val due = !prefs.getBoolean(KEY_OPT_OUT, false) &&
                    prefs.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes &&
                    System.currentTimeMillis() - installed >= TimeUnit.DAYS.toMillis(config.installDays.toLong())
            if (!due) return

            AlertDialog.Builder(context)
                    .setTitle(config.title)
                    .setMessage(config.message)
                    .setPositiveButton(config.rate) { _, _ ->
                        optOut(context)
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=${context.packageName}")))
                        } catch (e: ActivityNotFoundException) {
                        }
                    }
                    .setNegativeButton(config.no) { _, _ -> optOut(context) }
                    .setNeutralButton(config.later) { _, _ ->
                        prefs.edit().putLong(KEY_INSTALL_TIME, System.currentTimeMillis())
                                .putInt(KEY_LAUNCH_TIMES, 0).apply()
                    }
                    .show()
        }

        private fun optOut(context: Context) = prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply()

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
