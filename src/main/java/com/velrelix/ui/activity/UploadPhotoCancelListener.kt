/*
 * Cancels all shared HTTP client calls when the photo upload wait dialog is cancelled.
 */
package com.velrelix.ui.activity

import android.content.DialogInterface
import com.velrelix.MyApplication

object UploadPhotoCancelListener: DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        MyApplication.HttpClient.dispatcher().cancelAll()
    }
}
