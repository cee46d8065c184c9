/*
 * Shows a gift picker at the bottom of the screen, whose six checkboxes act as one choice, then
 * sends the chosen price tier as a gift through Retrofit. The companion factories fix the route
 * before the picker is shown: a receiverId other than -1 sends through sendGiftInZzalbe, and -1
 * with a UserInfo sends through sendGiftInMessage. While the request runs, a loading dialog is
 * shown; cancelling it stops every call on the shared HTTP client. When result_code is zero, the
 * stored point balance is replaced, the listener hears the sent price and the picker closes.
 */
package com.velrelix.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast
import com.mntwon.viewting.R
import com.velrelix.AppIds
import com.velrelix.MyApplication
import com.velrelix.data.http.model.FmPointResponse
import com.velrelix.data.model.GiftPrices
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.LoadingDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftPointSendFragment : DialogFragment() {
  companion object {
    private val TAG = "GiftPointSendFragment"
    /**
     * Receiver and listener are set as plain fields after construction rather than as arguments;
     * any id other than -1 chooses the photo-post route at send time.
     */
    fun newInstance(receiverId: Int, listener: GiftSentListener) : GiftPointSendFragment {
      val fragment = GiftPointSendFragment()
      fragment.listener = listener
      fragment.receiverId = receiverId
      return fragment
    }
    /**
     * Opens the message path, which sends the gift to this user.
     */
    fun newInstance(userInfo: UserInfo, listener: GiftSentListener) = newInstance(-1, listener).also { it.userInfo = userInfo }
  }
  /**
   * Called once for each successful send, with the tier value that was sent rather than the
   * balance the server returned.
   */
  interface GiftSentListener {
    fun onGiftSent(price : Int)
  }
  var listener : GiftSentListener? = null
  /**
   * The message route reads this with !!, so a receiverId of -1 requires it to be set through the
   * UserInfo factory.
   */
  var userInfo : UserInfo? = null
    private set
  /**
   * Index into GiftPrices.INSTANCE.tierValues, 0 to 5, one per gift checkbox. It starts at 0, so the
   * first gift is used if nothing is tapped.
   */
  private var selectedIndex = 0
  /**
   * -1 marks the message route; any other value is sent as the photo-post receiver.
   */
  var receiverId = -1

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A dialog the system recreates has lost its receiver and listener, so it closes instead of
    // sending to the message path with no user.
    if (listener == null) dismiss()
  }

  override fun onStart() {
    super.onStart()
    // Full-width dialog at the bottom of the screen with a transparent background
    if (dialog != null) {
      val attributes = dialog.window!!.attributes
      attributes.width = WindowManager.LayoutParams.MATCH_PARENT
      attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
      dialog.window!!.setGravity(Gravity.BOTTOM)
      dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Window features can only be requested before the window has content, and DialogFragment sets
    // the content view after onCreateView returns, so this call must stay here.
    dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
    dialog.setCanceledOnTouchOutside(true)
    // Inflated with no parent, so the root gets no layout params from a container.
    return View.inflate(activity, R.layout.popup_send_gift, null)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Listeners are bound here because they find children through view, which is only set after
    // onCreateView returns.
    bindClickListeners()
  }

  private fun bindClickListeners()
  {
    view!!.findViewById<ImageButton>(AppIds.ViewIds.btnClose).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        dismiss()
      }
    })

    // The six CheckBoxes form one exclusive choice by hand: each click stores its index and
    // unchecks the other five. A CheckBox toggles itself before this listener runs, so tapping the
    // box that is already checked first clears it, and the explicit isChecked = true turns it back
    // on.
    view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_1).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        selectedIndex = 0
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_1).isChecked = true
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_2).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_3).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_4).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_5).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_6).isChecked = false
      }
    })

    view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_2).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        selectedIndex = 1
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_1).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_2).isChecked = true
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_3).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_4).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_5).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_6).isChecked = false
      }
    })

    view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_3).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        selectedIndex = 2
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_1).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_2).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_3).isChecked = true
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_4).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_5).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_6).isChecked = false
      }
    })

    view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_4).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        selectedIndex = 3
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_1).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_2).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_3).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_4).isChecked = true
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_5).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_6).isChecked = false
      }
    })
    view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_5).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        selectedIndex = 4
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_1).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_2).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_3).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_4).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_5).isChecked = true
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_6).isChecked = false
      }
    })
    view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_6).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        selectedIndex = 5
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_1).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_2).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_3).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_4).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_5).isChecked = false
        view!!.findViewById<CheckBox>(AppIds.ViewIds.rb_gift_6).isChecked = true
      }
    })

    view!!.findViewById<ImageButton>(AppIds.ViewIds.btOk).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // Each tap on OK sends one request; if the third box was tapped earlier, selectedIndex is
        // 2 and point is tierValues[2].
        val point = GiftPrices.INSTANCE.tierValues[selectedIndex]
        // The callbacks use this context, which stays set once the dialog is closed or detached.
        val context = requireContext()
        // The message route addresses userInfo's id; otherwise receiverId is the recipient.
        if(receiverId == -1) {
          // The cancel listener cancels every queued and running call on the shared OkHttp client,
          // not only this one, and Retrofit then reports the cancelled call to onFailure.
          LoadingDialog.showDialog(context, getString(R.string.msg_please_wait), CancelAllRequestsListener.instance)
          MyApplication.HttpService.sendGiftInMessage(MyInfo.userId, userInfo!!.userId, point).enqueue(object : Callback<FmPointResponse> {
            override fun onFailure(call: Call<FmPointResponse>, t: Throwable) {
              LoadingDialog.dismissDialog()
              Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
              // A reply can arrive after the user or the system has removed the fragment, so
              // dismiss runs only while the fragment is still added.
              if (isAdded) dismiss()
            }
            override fun onResponse(call: Call<FmPointResponse>, response: Response<FmPointResponse>?) {
              LoadingDialog.dismissDialog()
              // Non-2xx statuses and empty bodies only close the loading dialog, leaving the
              // picker open with no message.
              if (response?.isSuccessful == true) {
                val resultData = response.body()
                if (resultData != null) {
                  // result_code 0 is success; any other code shows the server's result_msg and
                  // keeps the picker open.
                  if (resultData.result_code != 0) {
                    Toast.makeText(context, resultData.result_msg, Toast.LENGTH_SHORT).show()
                  } else {
                    // The balance is taken from the server reply, not computed by subtracting
                    // point locally.
                    MyInfo.point = resultData.result_data.point
                    Toast.makeText(context, R.string.moment_gift_send_success, Toast.LENGTH_SHORT).show()
                    // The listener receives the requested tier value.
                    listener?.onGiftSent(point)
                    if (isAdded) dismiss()
                  }
                }
              }
            }
          })
        }
        else
        {
          // Same flow as the message route, with its own shared cancel listener that also cancels
          // all calls on the client.
          LoadingDialog.showDialog(context, getString(R.string.msg_please_wait), CancelZzalbeGiftListener.instance)
          MyApplication.HttpService.sendGiftInZzalbe(MyInfo.userId, receiverId, point).enqueue(object : Callback<FmPointResponse> {
            override fun onFailure(call: Call<FmPointResponse>, t: Throwable) {
              LoadingDialog.dismissDialog()
              Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
              if (isAdded) dismiss()
            }
            // Handled like the message route's reply: only result_code 0 updates the balance,
            // notifies the listener and closes the picker.
            override fun onResponse(call: Call<FmPointResponse>, response: Response<FmPointResponse>?) {
              LoadingDialog.dismissDialog()
              if (response?.isSuccessful == true) {
                val resultData = response.body()
                if (resultData != null) {
                  if (resultData.result_code != 0) {
                    Toast.makeText(context, resultData.result_msg, Toast.LENGTH_SHORT).show()
                  } else {
                    MyInfo.point = resultData.result_data.point
                    Toast.makeText(context, R.string.moment_gift_send_success, Toast.LENGTH_SHORT).show()
                    listener?.onGiftSent(point)
                    if (isAdded) dismiss()
                  }
                }
              }
            }
          })

        }
      }
    })
  }
}
