/*
 * Shows a bottom-anchored, full-width about popup with a close button and a button that replaces
 * it with the terms dialog. onCreateView strips the title and inflates the layout, onStart sizes
 * and places the window, and onViewCreated wires the two buttons.
 */
package com.velrelix.ui.dialog

import com.velrelix.helper.requireView
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageButton

import com.mntwon.viewting.R
import com.velrelix.AppIds
import com.velrelix.ui.activity.ProfileActivity

class AboutDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The no-title feature has to be requested before content is set, which is why it runs
        // here ahead of inflation.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return View.inflate(activity, R.layout.popup_about, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val params = dialog.window.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window.setGravity(Gravity.BOTTOM)
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()

    }

    private fun setupListeners() {
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btnClose).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<Button>(AppIds.ViewIds.btShow).setOnClickListener {
            val termsDialog = TermsDialog.newInstance()
            // The cast requires the host context to be ProfileActivity; any other host throws
            // ClassCastException on this click.
            termsDialog.show((context as ProfileActivity).supportFragmentManager, "term")
            dismiss()
        }
    }

    companion object {

        fun newInstance(): AboutDialog {
            return AboutDialog()
        }
    }
}
