/*
 * Offers two fixed amounts, minPoint and maxPoint, and sends the chosen one with MyInfo.userId
 * through exchangePoint2Cash while a loading dialog is up; cancelling that dialog aborts all HTTP
 * calls. Tapping llConvert_1 or llConvert_2 stores selectedAmount and swaps the two rows' styling
 * so the chosen row is highlighted. A result_code of 0 copies the returned point and cash into
 * MyInfo and broadcasts "point_update" locally; any other code toasts result_msg. Nothing in the
 * callbacks dismisses this dialog, which closes through btnClose, back or a tap outside.
 */
package com.velrelix.ui.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.LocalBroadcastManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.mntwon.viewting.R
import com.mntwon.viewting.R.id as ViewIds
import com.velrelix.MyApplication
import com.velrelix.data.http.model.FmCashHeartResponse
import com.velrelix.data.model.MyInfo
import com.velrelix.helper.LoadingDialog
import retrofit2.Call
import retrofit2.Callback

class HeartToCashDialog : DialogFragment() {
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Defaults to minPoint while no row is restyled; btOk sends whatever value it holds.
     */
    var selectedAmount = minPoint

    private fun exchangePoints(targetPoint: Int) {
        // The callbacks use this context, which stays set once the dialog is closed or detached.
        val context = requireContext()
        LoadingDialog.showDialog(context, getString(R.string.msg_please_wait),
            HeartToCashCancelListener)

        // Example: tapping llConvert_1 then btOk calls exchangePoint2Cash(MyInfo.userId, 1000).
        MyApplication.HttpService.exchangePoint2Cash(MyInfo.userId, targetPoint)
            .enqueue(object : Callback<FmCashHeartResponse> {
                override fun onFailure(call: Call<FmCashHeartResponse>, t: Throwable) {
                    // A failure here shows the fixed msg_faild_connect_server text, not the
                    // Throwable.
                    Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                    LoadingDialog.dismissDialog()
                }

                override fun onResponse(call: Call<FmCashHeartResponse>, response: retrofit2.Response<FmCashHeartResponse>) {
                    // Hidden first, so the loading dialog closes whatever the reply holds.
                    LoadingDialog.dismissDialog()
                    response?.let {
                        // body() is null for an error status, which ends the callback with no
                        // toast and MyInfo untouched.
                        it.body()?.let {
                            if(it.result_code == 0) {
                                // Both balances are replaced by the server's values, not adjusted
                                // by targetPoint.
                                MyInfo.point = it.result_data.point
                                MyInfo.cash = it.result_data.cash
                                // Only receivers registered with LocalBroadcastManager for
                                // "point_update" in this process get this broadcast.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("point_update"))
                                Toast.makeText(context, R.string.profile_37, Toast.LENGTH_LONG).show()
                            }
                            else {
                                Toast.makeText(context, it.result_msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            })
    }

    companion object {
        /**
         * Row 1 maps to minPoint and row 2 to maxPoint; the rows offer only these two.
         */
        val minPoint = 1000
        val maxPoint = 5000

        fun create() = HeartToCashDialog()
    }

    // Looks up a child view of the dialog's root view and caches it by id
    fun getChildView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        // Null reads as a miss, so an id absent from the layout, or any id before the view exists,
        // is searched again on each call.
        if (view == null) {
            val rootView = this.view ?: return null
            view = rootView.findViewById<View>(id)
            viewCache!![id] = view
        }

        return view
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    private fun bindClickListeners() {
        // Dismissing does not cancel a request already sent.
        getChildView(ViewIds.btnClose)!!.setOnClickListener { this@HeartToCashDialog.dismiss() }
        getChildView(ViewIds.llConvert_1)!!.setOnClickListener {
            selectedAmount = minPoint

            (getChildView(ViewIds.llConvert_1) as LinearLayout).setBackgroundResource(R.drawable.ripple_solid_round_7)
            (getChildView(ViewIds.llConvert_2) as LinearLayout).setBackgroundResource(R.drawable.ripple_solid_round_8)
            (getChildView(ViewIds.lblCash1) as TextView).setTextColor(resources.getColor(R.color.second_button_txt))
            (getChildView(ViewIds.lblCash2) as TextView).setTextColor(resources.getColor(R.color.Gray9))
            (getChildView(ViewIds.lblHeart1) as TextView).setTextColor(resources.getColor(R.color.second_button_txt))
            (getChildView(ViewIds.lblHeart2) as TextView).setTextColor(resources.getColor(R.color.Gray9))
            (getChildView(ViewIds.ivArrow1) as ImageView).setImageResource(R.drawable.arrow_down2)
            (getChildView(ViewIds.ivArrow2) as ImageView).setImageResource(R.drawable.arrow_down3)
        }
        // Mirror of the row 1 handler: sets maxPoint and moves the ripple_solid_round_7,
        // second_button_txt and arrow_down2 highlight to row 2.
        getChildView(ViewIds.llConvert_2)!!.setOnClickListener {
            selectedAmount = maxPoint

            (getChildView(ViewIds.llConvert_1) as LinearLayout).setBackgroundResource(R.drawable.ripple_solid_round_8)
            (getChildView(ViewIds.llConvert_2) as LinearLayout).setBackgroundResource(R.drawable.ripple_solid_round_7)
            (getChildView(ViewIds.lblCash1) as TextView).setTextColor(resources.getColor(R.color.Gray9))
            (getChildView(ViewIds.lblCash2) as TextView).setTextColor(resources.getColor(R.color.second_button_txt))
            (getChildView(ViewIds.lblHeart1) as TextView).setTextColor(resources.getColor(R.color.Gray9))
            (getChildView(ViewIds.lblHeart2) as TextView).setTextColor(resources.getColor(R.color.second_button_txt))
            (getChildView(ViewIds.ivArrow1) as ImageView).setImageResource(R.drawable.arrow_down3)
            (getChildView(ViewIds.ivArrow2) as ImageView).setImageResource(R.drawable.arrow_down2)
        }
        getChildView(ViewIds.btOk)!!.setOnClickListener {
            exchangePoints(selectedAmount)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState : Bundle?): View? {
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Outside taps cancel this dialog, and with no key listener set, back cancels it as well.
        dialog.setCanceledOnTouchOutside(true)
        // No parent is given, so the root's size attributes are ignored and onStart sets the width
        // and height.
        return View.inflate(activity, R.layout.popup_heart_to_cash, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            dialog.window!!.attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            dialog.window!!.setGravity(Gravity.BOTTOM)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindClickListeners()
    }
}
