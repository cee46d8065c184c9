/*
 * Shows a bottom popup for picking a photo source from popup_photo_select, with close, gallery and
 * camera buttons. The PhotoSelectListener given to newInstance receives the choice. The call order
 * is onCreateView (window setup, then inflate), then onViewCreated (click handlers), then onStart,
 * which widens the window and pins it to the bottom each time the dialog is shown. Each button
 * dismisses the dialog after any listener call.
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
import android.widget.LinearLayout
import com.mntwon.viewting.R
import com.velrelix.AppIds

class PhotoSourceDialog : DialogFragment() {

    /**
     * Null is allowed. Gallery and camera taps then do nothing except dismiss.
     */
    var listener: PhotoSelectListener? = null

    interface PhotoSelectListener {
        fun onGalleryClick()
        fun onCameraClick()
    }

    companion object Factory {
        fun newInstance(listener: PhotoSelectListener): PhotoSourceDialog {
            val fragment = PhotoSourceDialog()
            fragment.listener = listener
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must run before the dialog window receives content, or requestFeature throws.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)

        return View.inflate(activity, R.layout.popup_photo_select, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupButtons()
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
            // The transparent window background lets the layout's own shape and margins show
            // instead of the default dialog frame.
            dialog.window.setGravity(Gravity.BOTTOM)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    private fun setupButtons() {
        // The view exists here, because setupButtons is only called from onViewCreated.
        view!!.findViewById<ImageButton>(AppIds.ViewIds.btnClose).setOnClickListener {
            dismiss()
        }

        view!!.findViewById<ImageButton>(AppIds.ViewIds.btnGallery).setOnClickListener {
            listener?.onGalleryClick()
            dismiss()
        }

        view!!.findViewById<ImageButton>(AppIds.ViewIds.btnCamera).setOnClickListener {
            // The listener is notified first and the dialog dismisses afterwards.
            listener?.onCameraClick()
            dismiss()
        }
    }

}
