package com.velrelix.ui.activity

import android.content.DialogInterface
import com.velrelix.MyApplication

/**
 * Same as CancelCallsListenerOne: every request on the shared client is cancelled.
 */
object CancelCallsListenerTwo: DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        MyApplication.HttpClient.dispatcher().cancelAll()
    }
}
