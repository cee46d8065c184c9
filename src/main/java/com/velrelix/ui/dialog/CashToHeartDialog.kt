/*
 * Lets the user pick one of two fixed amounts and submit it through exchangeCash2Point for
 * MyInfo.userId, behind a loading dialog whose cancel aborts all HTTP calls. The llConvert_1 and
 * llConvert_2 rows act as a radio pair that writes selectedAmount and restyles both rows. On
 * result_code 0, the server's point and cash replace MyInfo's values and a local "point_update"
 * broadcast goes out; any other code shows result_msg. The dialog stays open after every outcome
 * and closes through btnClose, back or an outside tap.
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

class CashToHeartDialog : DialogFragment() {
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Starts at minPoint with no row restyled; the row click handlers set it to minPoint or
     * maxPoint.
     */
    var selectedAmount = minPoint

    private fun exchangeCash(targetPoint: Int) {
        // The callbacks use this context, which stays set once the dialog is closed or detached.
        val context = requireContext()
        LoadingDialog.showDialog(context, getString(R.string.msg_please_wait),
            CashToHeartCancelListener)

        // Example: after tapping llConvert_2, btOk sends exchangeCash2Point(MyInfo.userId, 5000).
        MyApplication.HttpService.exchangeCash2Point(MyInfo.userId, targetPoint)
            .enqueue(object : Callback<FmCashHeartResponse> {
                override fun onFailure(call: Call<FmCashHeartResponse>, t: Throwable) {
                    // Shows the raw Throwable text, its class name plus message.
                    Toast.makeText(context, t.toString(), Toast.LENGTH_SHORT).show()
                    LoadingDialog.dismissDialog()
                }

                override fun onResponse(call: Call<FmCashHeartResponse>, response: retrofit2.Response<FmCashHeartResponse>) {
                    // The loading dialog is hidden before the body is checked, so it closes on
                    // every reply.
                    LoadingDialog.dismissDialog()
                    response?.let {
                        // An error status leaves body() null, so nothing is shown and MyInfo is
                        // unchanged.
                        it.body()?.let {
                            if(it.result_code == 0) {
                                // Server values overwrite the stored ones rather than adding to
                                // them.
                                MyInfo.point = it.result_data.point
                                MyInfo.cash = it.result_data.cash
                                // Sent through LocalBroadcastManager, so only receivers registered
                                // in this process for "point_update" get it.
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
         * These are the only two amounts offered: row 1 selects minPoint and row 2 selects
         * maxPoint.
         */
        val minPoint = 1000
        val maxPoint = 5000

        fun create() = CashToHeartDialog()
    }

    // Looks up a child view of the dialog's root view and caches it by id
    fun getChildView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        // Null counts as a miss, so a missing id is looked up again on each call, and nothing is
        // cached before the view exists.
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
        // Dismisses only this dialog; a request already sent keeps running.
        getChildView(ViewIds.btnClose)!!.setOnClickListener { this@CashToHeartDialog.dismiss() }
        // Each row handler sets selectedAmount and gives its own row ripple_solid_round_7,
        // second_button_txt labels and arrow_down2. It gives the other row ripple_solid_round_8,
        // Gray9 labels and arrow_down3.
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
            exchangeCash(selectedAmount)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState : Bundle?): View? {
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Outside taps cancel this dialog; no key listener is set, so back cancels it too.
        dialog.setCanceledOnTouchOutside(true)
        // Inflated without a parent, so onStart sets the window's width and height.
        return View.inflate(activity, R.layout.popup_cash_to_heart, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onStart() {
        super.onStart()
        // dialog is null when the fragment is not shown as a dialog, and the window styling is
        // skipped then.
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
