/*
 * Keeps one shared progress dialog in a singleton: showDialog creates it with the first context it
 * gets and reuses it, reapplying message and cancel listener each call, until dismissDialog
 * dismisses it and clears the reference.
 */
package com.velrelix.helper

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.WindowManager

object LoadingDialog {
    private var dialog: ProgressDialog? = null

    fun showDialog(context: Context, strExcuting: String, listener: DialogInterface.OnCancelListener) {
        if (dialog == null)
            dialog = ProgressDialog(context)

        dialog?.apply {
            setMessage(strExcuting)
            // Back press cancels the dialog and fires the listener; touches outside do not.
            setCancelable(true)
            setCanceledOnTouchOutside(false)
            setOnCancelListener(listener)
            window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            show()
        }
    }

    fun dismissDialog() {
        dialog?.apply {
            dismiss()
        }

        dialog = null
    }
}
