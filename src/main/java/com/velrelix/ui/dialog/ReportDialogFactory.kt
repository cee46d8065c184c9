/*
 * Shows a centred popup for reporting the user passed to newInstance. It has a header with that
 * user's nickname, gender and age, a spinner of report types from the report_type array, and
 * cancel and confirm buttons. On confirm, the spinner position indexes the same array to get the
 * type text. sendReport then shows a loading dialog and sends the current user's id, the reported
 * user's id and the type as multipart text parts. The popup closes on cancel, on the back key or
 * after a successful response. Touches outside are ignored, and a failure shows a toast and keeps
 * the popup open.
 */
package com.velrelix.ui.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.mntwon.viewting.R
import com.velrelix.AppIds
import com.velrelix.MyApplication
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.LoadingDialog
import com.velrelix.ui.adapter.NationSpinnerAdapter
import com.velrelix.ui.widget.SelectAgainSpinner
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import com.velrelix.data.http.model.FmResponse

class ReportDialogFactory : DialogFragment() {

    companion object Factory {
        private val TAG = "SupportDialog"

        fun newInstance(userInfo: UserInfo): ReportDialogFactory {
            val dialog = ReportDialogFactory()
            // UserInfo goes in as a Serializable under "userInfo", the same key that the mUserInfo
            // getter reads back.
            dialog.arguments = Bundle().apply { putSerializable("userInfo", userInfo) }
            return dialog
        }
    }

    /**
     * Kept in the arguments by newInstance, so an instance the system recreates still has it.
     */
    val mUserInfo: UserInfo get() = arguments!!.getSerializable("userInfo") as UserInfo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        // Back dismisses the dialog and returns true, which consumes the key. Any other key
        // returns false and gets default handling.
        dialog.setOnKeyListener{
            dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                true
            } else{
                false
            }
        }
        // Outside touches do nothing, so a report can only be closed through the buttons, back, or
        // a successful send.
        dialog.setCanceledOnTouchOutside(false)
        return View.inflate(activity, R.layout.popup_report, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        if(dialog != null) {
            val params = dialog.window.attributes
            params.width = LinearLayout.LayoutParams.MATCH_PARENT
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT
            dialog.window.setGravity(Gravity.CENTER)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    private fun setupViews() {
        // The spinner's positions follow this array's order, and the confirm handler relies on
        // that when it indexes the array again.
        val list = context!!.resources.getStringArray(R.array.report_type)
        val adapter = NationSpinnerAdapter(context!!, R.layout.item_nation, list, view!!.findViewById<SelectAgainSpinner>(AppIds.ViewIds.spType));
        adapter.setDropDownViewResource(R.layout.item_nation_spin)
        view!!.findViewById<SelectAgainSpinner>(AppIds.ViewIds.spType).adapter = adapter;
        // The first report type is preselected.
        view!!.findViewById<SelectAgainSpinner>(AppIds.ViewIds.spType).setSelection(0);

        // For example, nickname N, male and 25 gives "N  (" + common_male + "  " + format_age
        // applied to 25 + ")". Gender uses identity comparison, so any value except MALE shows the
        // female label.
        view!!.findViewById<TextView>(AppIds.ViewIds.txt_profile).text = mUserInfo.nickname + "  (" +
                ( if(mUserInfo.sex === UserInfo.Gender.MALE) getString(R.string.common_male) else getString(R.string.common_female) ) + "  " + String.format(getString(R.string.format_age), mUserInfo.age) + ")"

        //cancle btn
        view!!.findViewById<ImageButton>(AppIds.ViewIds.btCancel).setOnClickListener {
            dismiss()
        }

        view!!.findViewById<ImageButton>(AppIds.ViewIds.btConfirm).setOnClickListener {
            // selectedItemPosition indexes the freshly read report_type array, which yields the
            // same text the spinner shows at that position.
            val reportType = context!!.resources.getStringArray(R.array.report_type).get(
                    view!!.findViewById<SelectAgainSpinner>(AppIds.ViewIds.spType).selectedItemPosition)
            sendReport(reportType)
        }
    }

    private fun sendReport(reportType: String) {
        // The callbacks use this context, which stays set once the dialog is closed or detached.
        val context = requireContext()
        // cancelling the loading dialog aborts every pending request
        LoadingDialog.showDialog(context, getString(R.string.msg_please_wait), DialogInterface.OnCancelListener {
            MyApplication.HttpClient.dispatcher().cancelAll()
        })

        // All three parts are plain text tagged multipart/form-data. The first is the current user
        // (MyInfo), the second is the user being reported.
        val reqUid = RequestBody.create(MediaType.parse("multipart/form-data"), MyInfo.userId.toString())
        val reqFid = RequestBody.create(MediaType.parse("multipart/form-data"), mUserInfo.userId.toString())
        val reqType = RequestBody.create(MediaType.parse("multipart/form-data"), reportType)

        // enqueue sends the request asynchronously and returns at once, so the loading dialog
        // stays up until a callback runs.
        MyApplication.HttpService.addReportUser(reqUid, reqFid, reqType)
            .enqueue(object : Callback<FmResponse> {
                override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                    // This path also handles error status codes from onResponse, where t is an
                    // HttpException built from that response.
                    LoadingDialog.dismissDialog()
                    Toast.makeText(context, t.toString(), Toast.LENGTH_SHORT).show();
                }

                // Retrofit calls this for any HTTP response, whatever its status code; an error
                // status is a failure, and the dialog stays open.
                override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {
                    // An error status goes to onFailure. A null response skips this check and is
                    // handled as a success.
                    if (response != null && !response.isSuccessful) return onFailure(call, HttpException(response))
                    LoadingDialog.dismissDialog()
                    // dismiss needs the fragment to still be attached. If it was closed while the
                    // request ran, only the toast appears.
                    if (isAdded) dismiss();
                    Toast.makeText(context, R.string.support_10, Toast.LENGTH_SHORT).show();
                }
            })
    }

}
