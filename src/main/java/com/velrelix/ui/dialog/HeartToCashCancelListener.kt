/*
 * Cancelling its dialog stops all calls, queued or running, that MyApplication.HttpClient's
 * dispatcher holds.
 */
package com.velrelix.ui.dialog

import android.content.DialogInterface
import com.velrelix.MyApplication

internal object HeartToCashCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        MyApplication.HttpClient.dispatcher().cancelAll()
    }
}
