/*
 * Cancelling the send-note loading dialog cancels every queued and running call on the shared HTTP
 * client.
 */
package com.velrelix.ui.activity

import android.content.DialogInterface

import com.velrelix.MyApplication

object SendNoteCancelListener : DialogInterface.OnCancelListener {
  override fun onCancel(dialog: DialogInterface?) {
    MyApplication.HttpClient.dispatcher().cancelAll()
  }
}
