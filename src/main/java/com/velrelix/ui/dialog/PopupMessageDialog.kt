/*
 * Builds a title-and-message popup in which the caller supplies separate OK and cancel actions.
 * create() calls setData on a new instance, which keeps the texts, the cancel-button flag and the
 * listeners in fields. onViewCreated later copies them into the popup_msg views. It wires both
 * buttons to run the caller's listener, if there is one, and then close the dialog.
 */
package com.velrelix.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.mntwon.viewting.R
import kotlinx.android.synthetic.main.popup_msg.*

/**
 * Message popup (popup_msg) with its own OK and cancel listeners, unlike MessageDialog, whose one
 * listener hears whichever button closed it.
 */
class PopupMessageDialog : BaseDialogFragment() {
    private var title = ""
    private var message = ""
    private var showCancel = true
    private var onOkListener: View.OnClickListener? = null
    // Read-only access to the listeners the button handlers call at click time.
    val okListener get() = onOkListener
    private var onCancelListener: View.OnClickListener? = null
    val cancelListener get() = onCancelListener

    // Private, so create() is the only way in; the values must be set before the view exists,
    // because onViewCreated reads them once.
    private fun setData(title: String, message: String, showCancel: Boolean,
                        onOkListener: View.OnClickListener?, onCancelListener: View.OnClickListener?){
        this.title = title
        this.message = message
        this.showCancel = showCancel
        this.onOkListener = onOkListener
        this.onCancelListener = onCancelListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        return View.inflate(activity, R.layout.popup_msg, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lbl_title.text = title
        lbl_content.text = message
        // When showCancel is false, the cancel button is removed from the layout, leaving OK as
        // the only button.
        btn_cancel.visibility = if (showCancel) View.VISIBLE else View.GONE

        // The caller's listener runs before dismiss(). With no listener, dismiss() still runs.
        btn_ok.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                okListener?.onClick(v)
                dismiss()
            }
        })
        // Cancel works the same way as OK: the caller's listener runs first, then dismiss().
        btn_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                cancelListener?.onClick(v)
                dismiss()
            }
        })
    }

    companion object {
        private val TAG = "PopupMessageDialog"

        /**
         * Called with only a title and message, both buttons show and each just calls dismiss().
         */
        fun create(title: String, msg: String, showCancel: Boolean = true, onOkListener: View.OnClickListener? = null, onCancelListener: View.OnClickListener? = null): PopupMessageDialog {
            val dialog = PopupMessageDialog()
            dialog.setData(title, msg, showCancel, onOkListener, onCancelListener)
            return dialog
        }
    }
}
