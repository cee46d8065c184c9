package com.velrelix.ui.dialog

import android.content.DialogInterface
import com.velrelix.MyApplication

/**
 * Shared cancel listener of the gift send on a photo post, with the same behaviour as
 * CancelAllRequestsListener.
 */
public class CancelZzalbeGiftListener : DialogInterface.OnCancelListener {
  companion object {
    /**
     * It holds no state, so one instance serves every dialog.
     */
    val instance = CancelZzalbeGiftListener()
  }
  override fun onCancel(di: DialogInterface){
    // Cancels every queued and running call on the shared dispatcher, not just the gift send.
    MyApplication.HttpClient.dispatcher().cancelAll()
  }
}
