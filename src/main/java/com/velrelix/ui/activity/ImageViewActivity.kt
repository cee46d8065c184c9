/*
 * Shows one image from a URL passed in the intent, full screen in a zoomable PhotoView, and can
 * save it to external storage. onCreate sets the layout and marks the window secure. It then calls
 * loadExtras before setupViews, because setupViews reads the fields that loadExtras fills. GIF
 * URLs are loaded as animated GIFs through Glide and all other URLs through Picasso. Saving passes
 * the same URL, a generated file path and the shared progress dialog to FileDownloader.
 */
package com.velrelix.ui.activity

import android.app.ProgressDialog
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.velrelix.MyApplication
import com.velrelix.helper.CommonUtil
import com.velrelix.helper.FileDownloader
import java.io.File

class ImageViewActivity : AppCompatActivity() {
    /**
     * Comes from the "ImageUrl" extra; when it is null or empty, nothing is loaded and the save
     * click does nothing.
     */
    private var imageUrl: String? = null
    private var videoUrl: String? = null

    private var isGif: Boolean = false

    private lateinit var application: MyApplication

    /**
     * Built once in setupViews and reused by every save; each save replaces its cancel listener,
     * so cancelling stops the most recent download.
     */
    lateinit var mProgressDialog: ProgressDialog
    private var saveEnabled: Boolean = false

    private fun loadExtras() {
        application = applicationContext as MyApplication

        imageUrl = intent.getStringExtra("ImageUrl")
        // Decided once from the URL, and it picks the loader in setupViews.
        isGif = CommonUtil.isGifUrl(imageUrl!!)

        videoUrl = intent.getStringExtra("VideoUrl")
        // Defaults to false when the extra is absent, which keeps the save button hidden.
        saveEnabled = intent.getBooleanExtra("IsSaveEnable", false)
    }

    private fun setupViews() {
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        mProgressDialog = ProgressDialog(this)
        mProgressDialog.setMessage(getString(R.string.imageview_2))
        mProgressDialog.isIndeterminate = true
        // Indeterminate bar that the user can cancel, which fires the listener set in
        // onSaveBtn_Click.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        mProgressDialog.setCancelable(true)

        if (imageUrl != null && !imageUrl!!.isEmpty()) {
            if (isGif) {
                // The GIF branch first switches the PhotoView to a software layer, but only on API
                // levels that have setLayerType.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    findViewById<PhotoView>(R.id.iv_image).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }

                Glide.with(this).asGif().load(imageUrl).into(findViewById<PhotoView>(R.id.iv_image))
            } else {
                // The non-GIF branch forces the view visible before Picasso fills it.
                findViewById<PhotoView>(R.id.iv_image).visibility = View.VISIBLE
                Picasso.with(this).load(imageUrl).into(findViewById<PhotoView>(R.id.iv_image))
            }
        }

        findViewById<FrameLayout>(R.id.fl_save).visibility = if (saveEnabled) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.fl_save).setOnClickListener { onSaveBtn_Click() }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_view)

        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        loadExtras()
        setupViews()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun onSaveBtn_Click() {
        // The name is the current time in milliseconds plus ".jpg", so two saves in the same
        // millisecond share a path, and GIFs are also named .jpg.
        val filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "CamTalkS"
        val imagePath = filePath + File.separator + System.currentTimeMillis() + ".jpg"

        val dir = File(filePath)
        if (!dir.exists()) {
            // mkdir creates only the last folder level, under the external storage root.
            dir.mkdir()
        }

        if (imageUrl != null && !imageUrl!!.isEmpty()) {
            val downloader = FileDownloader(this)
            downloader.filePath = imagePath
            downloader.progressDialog = mProgressDialog
            downloader.execute(imageUrl)
            // The listener is set after execute, and cancelling calls cancel(true) on this
            // downloader.
            mProgressDialog.setOnCancelListener { downloader.cancel(true) }
        }
    }

}
