/*
 * Shared cancel callback: cancelling a dialog stops every queued and running call on the app's
 * HTTP client.
 */
package com.velrelix.ui.dialog

import android.content.DialogInterface
import com.velrelix.MyApplication

public class CancelAllRequestsListener : DialogInterface.OnCancelListener {
  companion object {
    val instance = CancelAllRequestsListener()
  }
  override fun onCancel(di: DialogInterface){
    MyApplication.HttpClient.dispatcher().cancelAll()
  }
}
