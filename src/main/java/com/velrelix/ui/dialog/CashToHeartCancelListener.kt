/*
 * On dialog cancel, aborts every queued or in-flight call on MyApplication.HttpClient's
 * dispatcher.
 */
package com.velrelix.ui.dialog

import android.content.DialogInterface
import com.velrelix.MyApplication

internal object CashToHeartCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        MyApplication.HttpClient.dispatcher().cancelAll()
    }
}
