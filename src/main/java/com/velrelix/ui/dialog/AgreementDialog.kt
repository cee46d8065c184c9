/*
 * Shows a full-screen agreement popup whose OK button works only while its checkbox is ticked.
 * Confirming opens ConfirmDialog and closes this one, and the close button just dismisses. Setup
 * follows the same order as the other dialogs: the title is removed in onCreateView, the window is
 * sized in onStart and the listeners are wired in onViewCreated.
 */
package com.velrelix.ui.dialog

import com.velrelix.helper.requireView
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.ImageButton

import com.mntwon.viewting.R
import com.velrelix.AppIds

class AgreementDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return View.inflate(activity, R.layout.popup_agreement, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val params = dialog.window.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Both dimensions are MATCH_PARENT, so unlike the bottom-anchored dialogs this window
            // covers the whole screen.
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()

    }

    private fun setupListeners() {
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btClose).setOnClickListener { dismiss() }
        // OK stays disabled until the agreement is checked
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btOk).setEnabled(false)
        requireView().findViewById<CheckBox>(AppIds.ViewIds.cbAgreement).setOnCheckedChangeListener {
                buttonView, isChecked ->
            requireView().findViewById<ImageButton>(AppIds.ViewIds.btOk).setEnabled(isChecked)
        }
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btOk).setOnClickListener {
            // With an empty tag, the confirm dialog can't be found by tag later.
            ConfirmDialog().show(fragmentManager, "")
            dismiss()
        }
    }

    companion object {
        fun newInstance(): AgreementDialog {
            return AgreementDialog()
        }
    }
}
