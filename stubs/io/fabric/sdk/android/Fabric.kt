// Stand-in for Fabric's SDK start (io.fabric.sdk.android), which no registry here serves: it starts
// no service and only logs the kits it is given.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    fun with(context: Context, vararg kits: Any) {
        Log.i("Fabric", "started with ${kits.map { it.javaClass.simpleName }}")
    }
}
