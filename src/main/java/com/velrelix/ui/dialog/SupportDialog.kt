/*
 * The dialog fills the screen width, sits at the bottom and has a transparent window background,
 * so only the layout's own background shows. imagePath is its only state: it starts empty,
 * showImage sets it after a crop, and sendSupport reads it. The request carries a file part only
 * when FileUtils.isExistingFile accepts that path. A successful reply thanks the user and closes
 * the dialog, while a server error keeps the form open with the server's message.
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
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.velrelix.MyApplication
import com.velrelix.data.http.model.FmResponse
import com.velrelix.data.model.MyInfo
import com.velrelix.helper.FileUtils
import com.velrelix.helper.LoadingDialog
import com.velrelix.ui.activity.ProfileActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * Q&A form shown from ProfileActivity: the message goes to addSupport, with the cropped picture as
 * its file part when one was chosen. The picture is picked through the host activity, whose crop
 * result comes back through showImage.
 */
class SupportDialog : DialogFragment() {
    /**
     * Set only by showImage; it decides whether sendSupport attaches a file.
     */
    private var imagePath = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requestFeature has to come before the window gets its content, which the dialog receives
        // only after onCreateView returns.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return View.inflate(activity, R.layout.popup_support, null)
    }

    /**
     * The window's size, gravity and background are set here because the dialog window exists and
     * is about to be shown by now.
     */
    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val params = dialog.window.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window.setGravity(Gravity.BOTTOM)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }
        view.findViewById<ImageView>(R.id.ivPhoto).setOnClickListener { pickPhoto() }
        view.findViewById<Button>(R.id.btOk).setOnClickListener {
            // An empty message sends nothing.
            val msg = view.findViewById<EditText>(R.id.etMsg).text.toString()
            // A message of only spaces counts as empty as well.
            if (msg.isNotBlank()) sendSupport(msg)
        }
    }

    fun showImage(path: String) {
        imagePath = path
        // The dialog's view must exist when the host delivers the crop; after onDestroyView,
        // view!! throws.
        Picasso.with(context).load(File(path)).into(view!!.findViewById<ImageView>(R.id.ivPhoto))
    }

    private fun pickPhoto() {
        // Both choices call ProfileActivity, so the cast fails if this dialog is shown from any
        // other activity.
        PhotoSourceDialog.newInstance(object : PhotoSourceDialog.PhotoSelectListener {
            override fun onGalleryClick() {
                (context as ProfileActivity).openGallery()
            }

            override fun onCameraClick() {
                (context as ProfileActivity).openCamera()
            }
        }).show(childFragmentManager, "")
    }

    private fun sendSupport(msg: String) {
        LoadingDialog.showDialog(context!!, getString(R.string.msg_please_wait), CancelRequestListener)

        // Every part, including the fixed type "qna", is sent as multipart/form-data.
        val mediaType = MediaType.parse("multipart/form-data")
        val rUserId = RequestBody.create(mediaType, MyInfo.userId.toString())
        val rMsg = RequestBody.create(mediaType, msg)
        val rType = RequestBody.create(mediaType, "qna")
        // Two forms of addSupport are used: one with the file part and one without it.
        val call = if (FileUtils.isExistingFile(imagePath)) {
            val file = File(imagePath)
            val body = MultipartBody.Part.createFormData("file", file.name, RequestBody.create(mediaType, file))
            MyApplication.HttpService.addSupport(rUserId, rMsg, rType, body)
        } else {
            MyApplication.HttpService.addSupport(rUserId, rMsg, rType)
        }
        call.enqueue(object : Callback<FmResponse> {
            override fun onFailure(call: Call<FmResponse>, t: Throwable) {
                LoadingDialog.dismissDialog()
                Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<FmResponse>, response: Response<FmResponse>) {
                LoadingDialog.dismissDialog()
                // A response without a body closes the loading dialog but shows no message and
                // leaves the form open.
                val body = response.body() ?: return
                // result_code 0 means success: the thank-you toast is shown and the form closes.
                // Any other code shows result_msg and keeps the form for another try.
                if (body.result_code == 0) {
                    Toast.makeText(context, R.string.support_9, Toast.LENGTH_SHORT).show()
                    dismiss()
                } else {
                    Toast.makeText(context, body.result_msg, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
