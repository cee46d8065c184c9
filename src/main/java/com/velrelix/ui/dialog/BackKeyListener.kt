/*
 * Keeps a dialog open on back by reporting every KEYCODE_BACK event, press and release, as
 * consumed.
 */
package com.velrelix.ui.dialog

import android.content.DialogInterface
import android.view.KeyEvent

internal object BackKeyListener : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }
}
