/*
 * Alert dialog with a title, a message, an OK button and an optional cancel button, which reports
 * how it closed through one View.OnClickListener. newInstance stores the texts, the listener and
 * the cancel flag in fields, and onCreateView copies them into the inflated views. Each button
 * records itself before dismissing, so onDismiss can pass the pressed view on and the caller can
 * tell OK from cancel by its id.
 */
package com.velrelix.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView

import com.mntwon.viewting.R
import com.velrelix.AppIds

class MessageDialog : DialogFragment() {
    private var title: String? = null
    private var message: String? = null
    // The button that closed the dialog, handed to the dismiss listener
    private var clickedButton: View? = null
    private var dismissListener: View.OnClickListener? = null
    private var showCancel : Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        val rootView = inflater.inflate(R.layout.dialog_alert_box, container, false)
        bindViews(rootView)
        return rootView
    }

    /**
     * Title, message and showCancel must already be set, since this runs once while the view is
     * created.
     */
    private fun bindViews(view: View) {
        view.findViewById<TextView>(AppIds.ViewIds.txt_title).text = title
        view.findViewById<TextView>(AppIds.ViewIds.txt_message).text = message
        // Only makes the cancel button visible; when showCancel is false, its visibility is
        // whatever the layout declares.
        if(showCancel) {
            view.findViewById<ImageButton>(AppIds.ViewIds.btn_cancel).visibility = View.VISIBLE
        }
        view.findViewById<ImageButton>(AppIds.ViewIds.btn_ok).setOnClickListener {
            v ->
            clickedButton = v
            dismiss()
        }
        view.findViewById<ImageButton>(AppIds.ViewIds.btn_cancel).setOnClickListener {
            v ->
            clickedButton = v
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener is called here rather than in the button handlers, so it also fires when
        // the dialog closes without a button press.
        super.onDismiss(dialog)
        // clickedButton stays null when the dialog is dismissed any other way, such as by back, so
        // the listener receives null.
        dismissListener?.onClick(clickedButton)
    }

    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = getDialog()
        if (dialog != null) {
            val params = getDialog().window.attributes
            // horizontalMargin is a fraction of the screen width, so 0.1f asks for a margin of a
            // tenth of the width.
            params.horizontalMargin = 0.1f
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    companion object {

        /**
         * Leaves showCancel false, so only OK is made visible by this dialog.
         */
        fun newInstance(p_strTitle: String, p_strMessage: String, listener: View.OnClickListener?): MessageDialog {
            val dialogPrompt = MessageDialog()
            dialogPrompt.title = p_strTitle
            dialogPrompt.message = p_strMessage
            dialogPrompt.dismissListener = listener
            return dialogPrompt
        }

        fun newInstance(p_strTitle: String, p_strMessage: String, showCancel: Boolean, listener: View.OnClickListener?): MessageDialog {
            val dialogPrompt = MessageDialog()
            dialogPrompt.title = p_strTitle
            dialogPrompt.message = p_strMessage
            dialogPrompt.dismissListener = listener
            dialogPrompt.showCancel = showCancel
            return dialogPrompt
        }
    }
}
