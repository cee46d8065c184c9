/*
 * Shows a full-width popup at the bottom of the screen with close, gallery and camera buttons, and
 * passes the chosen image source to the listener that newInstance sets. onCreateView sets up the
 * window and inflates the layout. onViewCreated then wires the buttons, and onStart sizes the
 * window each time the dialog is shown. Every button closes the dialog.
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

class ImageSourceDialog : DialogFragment() {

    /**
     * When this is null, the gallery and camera buttons only close the dialog.
     */
    var listener: ImageSourceListener? = null

    interface ImageSourceListener {
        fun onGalleryClick()
        fun onCameraClick()
    }

    companion object Factory {
        fun newInstance(listener: ImageSourceListener): ImageSourceDialog {
            val fragment = ImageSourceDialog()
            fragment.listener = listener
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requestFeature must run before the window gets its content, which DialogFragment sets
        // after onCreateView returns.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)

        // The layout is inflated with no parent, so its root layout size is ignored and onStart
        // sizes the window instead.
        return View.inflate(activity, R.layout.popup_msg_photo_select, null)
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
            // Full width and content height, anchored at the bottom, so the layout's own drawing
            // is all that shows.
            val params = dialog.window.attributes
            params.width = LinearLayout.LayoutParams.MATCH_PARENT
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT
            dialog.window.setGravity(Gravity.BOTTOM)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    private fun setupButtons() {
        // The view is not null here, because setupButtons is only called from onViewCreated.
        view!!.findViewById<ImageButton>(AppIds.ViewIds.btnClose).setOnClickListener {
            dismiss()
        }

        view!!.findViewById<ImageButton>(AppIds.ViewIds.btnGallery).setOnClickListener {
            // The listener runs before dismiss, so it is still called while the fragment is
            // attached.
            listener?.onGalleryClick()
            dismiss()
        }

        view!!.findViewById<ImageButton>(AppIds.ViewIds.btnCamera).setOnClickListener {
            listener?.onCameraClick()
            dismiss()
        }
    }

}
