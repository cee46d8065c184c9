/*
 * Collects a one-line comment in a full-width dialog at the bottom of the screen and passes the
 * typed text to a CommentListener. newInstance sets the listener before the dialog is shown.
 * onCreateView inflates the layout, onViewCreated wires the close and OK buttons, and onStart
 * sizes and places the window. A press on OK with text calls the listener once and then closes the
 * dialog.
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
import com.mntwon.viewting.R
import com.velrelix.AppIds

class CreateZzalbeCommentDialog : DialogFragment() {
    private var comment: String = ""

    interface CommentListener {
        fun onCommentSubmitted(comment: String?)
    }

    var listener: CommentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog the system recreates has lost its listener, so it closes rather than take a
        // comment it could only drop.
        if (listener == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The title bar is removed here because a window feature has to be requested before the
        // dialog's content view is set, and that happens after onCreateView returns.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)

        return View.inflate(activity, R.layout.popup_create_zzalbe_comment, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        if (dialog != null) {
            val wlp = dialog.window!!.attributes

            // Full width and content height, pinned to the bottom edge; the transparent background
            // replaces the default dialog frame so only the inflated layout is drawn.
            wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
            wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window!!.setGravity(Gravity.BOTTOM)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindListeners()
    }

    private fun bindListeners() {
        view!!.findViewById<ImageButton>(AppIds.ViewIds.btnClose)
            .setOnClickListener {
                dismiss()
            }

        view!!.findViewById<ImageButton>(AppIds.ViewIds.btOk)
            .setOnClickListener {
                // Only a zero-length field is rejected; a field holding just spaces passes and is
                // submitted as typed.
                if (view!!.findViewById<EditText>(AppIds.ViewIds.etComment).text.isEmpty()) {
                    return@setOnClickListener
                }

                // With no listener the text is dropped, but the dialog still closes.
                if (listener != null) {
                    listener!!.onCommentSubmitted(view!!.findViewById<EditText>(AppIds.ViewIds.etComment).text.toString())
                }

                dismiss()
            }
    }

    companion object {
        private val TAG = "CreateZzalbeCommentDialog"

        /**
         * The listener is held only in a plain field, not in the arguments bundle, so only the
         * instance built here has it.
         */
        fun newInstance(listener: CommentListener): CreateZzalbeCommentDialog {
            val frag = CreateZzalbeCommentDialog()
            frag.listener = listener
            return frag
        }
    }
}
