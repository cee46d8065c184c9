/*
 * Cancels every call on the shared HTTP client when the settings wait dialog is cancelled.
 */
package com.velrelix.ui.activity

import android.content.DialogInterface
import com.velrelix.MyApplication

object UpdateSettingCancelListener: DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        MyApplication.HttpClient.dispatcher().cancelAll()
    }
}
