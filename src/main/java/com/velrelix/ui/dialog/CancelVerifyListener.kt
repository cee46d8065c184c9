/*
 * When the verification loading dialog is cancelled, every call queued or running on the shared
 * client is cancelled.
 */
package com.velrelix.ui.dialog

import android.content.DialogInterface

import com.velrelix.MyApplication

object CancelVerifyListener : DialogInterface.OnCancelListener {
    override fun onCancel(di: DialogInterface?) {
        MyApplication.HttpClient.dispatcher().cancelAll()
    }
}
