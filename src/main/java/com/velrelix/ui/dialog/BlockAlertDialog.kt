/*
 * Collects text from the user and posts it with targetId and a fixed title to addSupport, behind a
 * loading dialog whose cancel aborts all HTTP calls. Back and outside taps cannot close it.
 * btCancel and a successful send both finish the host, which must be a SplashActivity or the cast
 * throws. onCreateView inflates and styles, onViewCreated binds the buttons through the
 * getChildView cache, onStart sizes the window, and onDestroyView empties the cache.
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
import android.widget.EditText
import android.widget.Toast
import com.mntwon.viewting.R
import com.mntwon.viewting.R.id as ViewIds
import com.velrelix.MyApplication
import com.velrelix.data.http.model.FmResponse
import com.velrelix.helper.LoadingDialog
import com.velrelix.ui.activity.SplashActivity
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class BlockAlertDialog : DialogFragment() {
    private var targetId: Int = -1                         // 대상 ID
    private var title: String = ""                        // 내용 제목

    /**
     * Filled lazily by getChildView and cleared in onDestroyView, so no id points at a view of a
     * destroyed layout.
     */
    private var viewCache: HashMap<Int, View?>? = null

    private fun sendReport(content: String) {
        // The callbacks use this context, which stays set once the dialog is closed or detached.
        val context = requireContext()
        LoadingDialog.showDialog(context, getString(R.string.msg_please_wait),
            CancelRequestListener)

        // Each part is multipart/form-data text; targetId goes as its decimal string, e.g. 42 as
        // "42", or "-1" if never set.
        val rTargetId = RequestBody.create(okhttp3.MediaType.parse("multipart/form-data"), targetId.toString())
        val rContent = RequestBody.create(okhttp3.MediaType.parse("multipart/form-data"), content)
        val rTitle = RequestBody.create(okhttp3.MediaType.parse("multipart/form-data"), "차단")
        MyApplication.HttpService.addSupport(rTargetId, rContent, rTitle)
            .enqueue(object : Callback<FmResponse> {
                override fun onFailure(call: Call<FmResponse>, t: Throwable) {
                    Toast.makeText(context, t.toString(), Toast.LENGTH_SHORT).show()
                    LoadingDialog.dismissDialog()
                }

                override fun onResponse(call: Call<FmResponse>, response: Response<FmResponse>) {
                    // An error status is a failure: the dialog stays open to send the report again.
                    if (!response.isSuccessful) return onFailure(call, HttpException(response))
                    // Only a 2xx reply gets here; its body is not read.
                    Toast.makeText(context, R.string.support_9, Toast.LENGTH_SHORT).show()
                    LoadingDialog.dismissDialog()
                    (context as SplashActivity).finish()
                }
            })
    }

    /**
     * Must run before btConfirm is tapped, or the report carries -1.
     */
    fun setTargetId(targetId: Int) { this.targetId = targetId }

    companion object {
        fun create(targetId: Int) = BlockAlertDialog().apply { setTargetId(targetId) }
    }

    // Looks up a child view of the dialog's root view and caches it by id
    fun getChildView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        // Null counts as a miss, so an id absent from the layout is searched again on every call.
        if (view == null) {
            // There is no root before onCreateView's view is attached or after onDestroyView, so
            // nothing is cached then.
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
        getChildView(ViewIds.btCancel)!!.setOnClickListener { (context as SplashActivity).finish() }
        getChildView(ViewIds.btConfirm)!!.setOnClickListener {
            // Empty text does nothing; text made only of whitespace is still sent.
            if ((getChildView(ViewIds.etContent) as EditText).text.isEmpty()) {
                return@setOnClickListener
            }

            sendReport((getChildView(ViewIds.etContent) as EditText).text.toString())
        }
    }

    // 뒤로키 비활성화  & 배경클릭시 Dialog 비활성화
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState : Bundle?): View? {
        // Must come before the dialog gets its content, which DialogFragment sets after this
        // method returns.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setOnKeyListener(BackKeyListener)
        dialog.setCanceledOnTouchOutside(false)
        // With no parent, the root's layout size attributes are dropped, and onStart sizes the
        // window instead.
        return View.inflate(activity, R.layout.popup_block_alert, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onStart() {
        super.onStart()
        // dialog is null when the fragment is not shown as a dialog.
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
