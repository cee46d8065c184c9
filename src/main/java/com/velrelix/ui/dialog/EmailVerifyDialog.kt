/*
 * Asks the user for the code sent to an email address and checks it with the server. newInstance
 * stores the address and the listener. bindViews shows the address and wires the buttons, and
 * verifyCode sends the account id, the address and the typed code through an asynchronous Retrofit
 * call. On result_code 0 the listener is told the verified address and the dialog closes, and the
 * reply's result_msg is shown for any parsed body.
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
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.mntwon.viewting.R
import com.velrelix.AppIds
import com.velrelix.MyApplication
import com.velrelix.data.http.model.FmResponse
import com.velrelix.data.model.MyInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EmailVerifyDialog : DialogFragment() {
    /**
     * Set by newInstance before display; it is shown once in tvEmail but read again at each
     * confirm, so changing it after bindViews would send an address other than the one on screen.
     */
    var email: String = ""

    interface VerifyListener {
        fun onEmailVerified(email: String?)
    }

    var listener: VerifyListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)

        return View.inflate(activity, R.layout.popup_email_verify, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        if (dialog != null) {
            val wlp = dialog.window!!.attributes

            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // The window is centred on screen rather than anchored to an edge.
            dialog.window!!.setGravity(Gravity.CENTER)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews()
    }

    private fun bindViews() {
        view!!.findViewById<TextView>(AppIds.ViewIds.tvEmail).text = email
        view!!.findViewById<ImageButton>(AppIds.ViewIds.btConfirm)
            .setOnClickListener { view -> verifyCode() }
        view!!.findViewById<ImageButton>(AppIds.ViewIds.btCancel)
            .setOnClickListener { view -> dismiss() }
    }

    private fun verifyCode() {
        // The callbacks use this context, which stays set once the dialog is closed or detached.
        val context = requireContext()
        // An empty code stops here with a toast and sends no request; whitespace is not trimmed.
        if (view!!.findViewById<EditText>(AppIds.ViewIds.etCode).text.isEmpty()) {
            Toast.makeText(context, R.string.support_18, Toast.LENGTH_SHORT)
                .show()
            return
        }

        val req = MyApplication.HttpService.verifyEmailCode(
            MyInfo.accountId,
            email,
            view!!.findViewById<EditText>(AppIds.ViewIds.etCode).text.toString()
        )
        // On Android, Retrofit runs the request off the main thread and delivers these callbacks
        // on the main thread, so the toasts can be shown directly.
        req.enqueue(object : Callback<FmResponse?> {
            override fun onFailure(call: Call<FmResponse?>, t: Throwable) {
                // Network or conversion failures only show the throwable's text; the dialog stays
                // open for another try.
                Toast.makeText(context, t.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<FmResponse?>, response: Response<FmResponse?>?) {
                if (response == null) return
                // A reply with no parsed body, such as one with an HTTP error status, ends here
                // without any message.
                val body = response.body() ?: return

                // Only result code 0 counts as success; any other code leaves the dialog open and
                // falls through to the server message.
                if (body.result_code == 0) {
                    Toast.makeText(context, R.string.support_19, Toast.LENGTH_SHORT)
                        .show()

                    if (listener != null) {
                        listener!!.onEmailVerified(email)
                    }

                    // isAdded guards dismiss because the reply can arrive after the dialog has
                    // already been closed or removed.
                    if (isAdded) dismiss()
                }

                // This runs for success and failure alike, so a success shows two toasts in a row.
                Toast.makeText(context, body.result_msg, Toast.LENGTH_SHORT).show()
            }
        })
    }

    companion object {
        fun newInstance(email: String, listener: VerifyListener): EmailVerifyDialog {
            val frag = EmailVerifyDialog()
            frag.email = email
            frag.listener = listener
            return frag
        }
    }
}
