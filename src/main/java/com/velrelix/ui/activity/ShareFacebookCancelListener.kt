package com.velrelix.ui.activity

import android.content.DialogInterface
import com.velrelix.MyApplication

/**
 * Same as UpdateSettingCancelListener: every request on the shared client is cancelled.
 */
object ShareFacebookCancelListener: DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        // Calls that other screens still have running are cancelled too, and their callbacks get
        // onFailure.
        MyApplication.HttpClient.dispatcher().cancelAll()
    }
}
