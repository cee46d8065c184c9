/*
 * Shows a layout as a full-width dialog pinned to the bottom of the screen, closed by its close
 * button or by a touch outside it. onCreateView removes the title and inflates the layout, onStart
 * sizes and places the window once the dialog exists, and onViewCreated wires the close button.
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
import android.widget.ImageButton

import com.mntwon.viewting.R

/**
 * Bottom popup showing the terms of use, opened from AboutDialog.
 */
class TermsDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The window feature has to be requested before the dialog gets its content, so this runs
        // here and not in onStart.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return View.inflate(activity, R.layout.popup_terms, null)
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val params = dialog.window.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window.setGravity(Gravity.BOTTOM)
            // Replacing the default window background leaves only the inflated layout's own
            // drawing visible around its edges.
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }
    }

    companion object {
        fun newInstance(): TermsDialog {
            return TermsDialog()
        }
    }
}
