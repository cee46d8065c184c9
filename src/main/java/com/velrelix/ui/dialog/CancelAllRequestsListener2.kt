package com.velrelix.ui.dialog

import android.content.DialogInterface
import com.velrelix.MyApplication

/**
 * Shared cancel listener with the same behaviour as CancelAllRequestsListener.
 */
public class CancelAllRequestsListener2 : DialogInterface.OnCancelListener {
  companion object {
    val instance = CancelAllRequestsListener2()
  }
  override fun onCancel(di: DialogInterface){
    // Cancels every queued and running call on the shared dispatcher, not just the gift send.
    MyApplication.HttpClient.dispatcher().cancelAll()
  }
}
