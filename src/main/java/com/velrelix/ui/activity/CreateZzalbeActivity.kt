/*
 * submit starts a chain in which uploadNext sends pictures[uploadedUrls.size]. Each successful
 * upload callback adds the returned URL and calls uploadNext again, so uploads run strictly one
 * after another and the joined URLs keep the order in which the pictures were picked. When every
 * picture has a URL, savePost creates or updates the post and finishes with RESULT_OK. Any failure
 * goes to fail, which closes the loading dialog and shows a toast while leaving the screen open
 * for another try.
 */
package com.velrelix.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.velrelix.MyApplication
import com.velrelix.data.http.model.FmUploadResponse
import com.velrelix.data.http.model.FmZzalCreateResponse
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.ZzalInfo
import com.velrelix.helper.LoadingDialog
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Writes a new post, or edits the one passed as "moment_info". Picked pictures are uploaded one by
 * one and the post is saved with their URLs joined by "###"; an edit without new pictures keeps the
 * old ones.
 */
class CreateZzalbeActivity : AppCompatActivity() {
    /**
     * Null for a new post; when set, it picks update instead of create and supplies the category
     * and the old image string.
     */
    private var zzalInfo: ZzalInfo? = null
    /**
     * Only pictures picked on this screen; for an edit it stays empty until the user picks, which
     * is what keeps the old images.
     */
    private val pictures = ArrayList<Uri>()
    /**
     * Holds the server URLs in the same order as pictures; its size is the index of the next
     * picture to upload.
     */
    private val uploadedUrls = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_zzalbe)
        zzalInfo = intent.getSerializableExtra("moment_info") as ZzalInfo?

        findViewById<View>(R.id.rlBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btPickImage).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            // With multiple selection allowed, the result may come back in clipData or in data, so
            // onActivityResult checks both.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(intent, pickRequestCode)
        }
        findViewById<View>(R.id.btSubmit).setOnClickListener { submit() }

        zzalInfo?.let {
            findViewById<EditText>(R.id.etContent).setText(it.content)
            // The old images are only displayed, not added to pictures. For example,
            // "a.jpg###b.jpg" shows two views, and empty pieces from a leading, trailing or
            // doubled separator are dropped.
            showPictures(it.image.orEmpty().split("###").filter { url -> url.isNotEmpty() }.map { url -> Uri.parse(url) })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Another request code, a cancelled picker or a missing intent leaves the current
        // selection as it was.
        if (requestCode != pickRequestCode || resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        // New pictures replace the ones chosen before (or the edited post's).
        pictures.clear()
        val clip = data.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) {
                pictures.add(clip.getItemAt(i).uri)
            }
        } else if (data.data != null) {
            pictures.add(data.data!!)
        }
        showPictures(pictures)
    }

    private fun showPictures(uris: List<Uri>) {
        val layout = findViewById<LinearLayout>(R.id.ll_images)
        // Clearing first makes a new pick replace the previews instead of appending to them.
        layout.removeAllViews()
        for (uri in uris) {
            val imageView = ImageView(this)
            imageView.adjustViewBounds = true
            layout.addView(imageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
            Picasso.with(this).load(uri).into(imageView)
        }
    }

    private fun submit() {
        // A post is shown in the list only with a picture, so a new one needs at least one.
        if (pictures.isEmpty() && zzalInfo == null) {
            return
        }
        // Cancelling the dialog cancels every call queued on the shared HttpClient dispatcher, not
        // only this screen's. The cancelled upload then reaches onFailure and so fail.
        LoadingDialog.showDialog(this, getString(R.string.msg_please_wait),
                DialogInterface.OnCancelListener { MyApplication.HttpClient.dispatcher().cancelAll() })
        // A retry after a failed upload starts again from the first picture, because the URLs
        // collected so far are discarded.
        uploadedUrls.clear()
        uploadNext()
    }

    /**
     * Uploads pictures[uploadedUrls.size]; once all are uploaded, saves the post.
     */
    private fun uploadNext() {
        // This is the end of the chain. With three pictures, uploads run for indexes 0, 1 and 2;
        // then the sizes are both 3 and the URLs become "u0###u1###u2". For an edit with no new
        // pictures, both sizes are 0, so the post is saved at once with the old string. zzalInfo!!
        // holds here because submit returns early for a new post without pictures.
        if (uploadedUrls.size == pictures.size) {
            val urls = if (pictures.isEmpty()) zzalInfo!!.image.orEmpty() else uploadedUrls.joinToString("###")
            savePost(urls)
            return
        }
        val uri = pictures[uploadedUrls.size]
        // The whole picture is read into memory before the multipart part is built.
        val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        var name = uri.lastPathSegment ?: "image"
        // Content URIs often end in an id with no extension; the extension is then taken from the
        // MIME type, so a segment "1234" of type image/png becomes "1234.png". A type with no
        // known extension falls back to jpg.
        if (!name.contains('.')) {
            name += "." + (MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri)) ?: "jpg")
        }
        val reqUID = RequestBody.create(MediaType.parse("multipart/form-data"), MyInfo.userId.toString())
        val reqCategory = RequestBody.create(MediaType.parse("multipart/form-data"), category().toString())
        val body = MultipartBody.Part.createFormData("file", name, RequestBody.create(MediaType.parse("multipart/form-data"), bytes))

        MyApplication.HttpService.uploadFile(reqUID, reqCategory, body).enqueue(object : Callback<FmUploadResponse> {
            override fun onResponse(call: Call<FmUploadResponse>?, response: Response<FmUploadResponse>?) {
                val res = response?.body()
                // A missing body, as with an HTTP error, is reported as a connection failure, and
                // a non-zero result_code shows the server's message. In both cases the chain stops
                // here.
                if (res == null) {
                    fail(getString(R.string.msg_faild_connect_server))
                } else if (res.result_code != 0) {
                    fail(res.result_msg)
                } else {
                    // Only a successful upload advances the chain, which is what keeps
                    // uploadedUrls aligned with pictures.
                    uploadedUrls.add(res.file_url)
                    uploadNext()
                }
            }

            override fun onFailure(call: Call<FmUploadResponse>?, t: Throwable?) {
                fail(getString(R.string.msg_faild_connect_server))
            }
        })
    }

    private fun savePost(imageUrls: String) {
        val content = findViewById<EditText>(R.id.etContent).text.toString()
        // The same content and image string go to create or to update, depending on whether a post
        // is being edited.
        val call = if (zzalInfo == null) {
            MyApplication.HttpService.createZzalbe(MyInfo.userId, content, imageUrls, category())
        } else {
            MyApplication.HttpService.updateZzalbe(MyInfo.userId, zzalInfo!!.zzalId, content, imageUrls, category())
        }
        call.enqueue(object : Callback<FmZzalCreateResponse> {
            override fun onResponse(call: Call<FmZzalCreateResponse>?, response: Response<FmZzalCreateResponse>?) {
                val res = response?.body()
                if (res == null) {
                    fail(getString(R.string.msg_faild_connect_server))
                } else if (res.result_code != 0) {
                    fail(res.result_msg)
                } else {
                    // RESULT_OK tells the calling screen that the post was saved.
                    LoadingDialog.dismissDialog()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            override fun onFailure(call: Call<FmZzalCreateResponse>?, t: Throwable?) {
                fail(getString(R.string.msg_faild_connect_server))
            }
        })
    }

    /**
     * The collected URLs are left as they are; the next submit clears them.
     */
    private fun fail(message: String) {
        LoadingDialog.dismissDialog()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * An edit keeps the post's category; a new post is an ordinary one (0).
     */
    private fun category(): Int = zzalInfo?.category ?: 0

    companion object {
        /**
         * Only results carrying this code are handled in onActivityResult.
         */
        private const val pickRequestCode = 1
    }
}
