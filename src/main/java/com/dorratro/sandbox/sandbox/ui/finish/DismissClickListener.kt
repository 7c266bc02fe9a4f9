/*
 * A shared, stateless dialog button listener that only dismisses the dialog it is attached to.
 */
package com.dorratro.sandbox.sandbox.ui.finish

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
