/*
 * Shows and edits the signed-in user's profile: it fills its views from the shared MyInfo state,
 * wires each button to a dialog, screen or server call, and keeps the point and cash labels
 * current through local broadcasts. Photos come from the gallery or the camera and pass through a
 * square crop. The cropped file then goes to an open edit or support dialog, or is uploaded as the
 * new profile picture. Server calls show a LoadingDialog whose cancel listener is one of the
 * shared-client cancel objects, and both callbacks of each call dismiss it. The broadcast receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.velrelix.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.LocalBroadcastManager
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.kakao.kakaolink.AppActionBuilder
import com.kakao.kakaolink.AppActionInfoBuilder
import com.kakao.kakaolink.KakaoLink
import com.kakao.util.KakaoParameterException
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.velrelix.data.cache.getCache
import com.velrelix.data.http.model.FmPointResponse
import com.velrelix.data.http.model.FmResponse
import com.velrelix.data.http.model.FmSigninInfo
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.CommonUtil
import com.velrelix.helper.FileUtils
import com.velrelix.helper.LoadingDialog
import com.velrelix.helper.transform.CircleTransformBuilder
import com.velrelix.ui.dialog.AboutDialog
import com.velrelix.ui.dialog.AgreementDialog
import com.velrelix.ui.dialog.AlarmSettingDialog
import com.velrelix.ui.dialog.CashToHeartDialog
import com.velrelix.ui.dialog.HeartToCashDialog
import com.velrelix.ui.dialog.HistoryDialog
import com.velrelix.ui.dialog.PhotoSourceDialog
import com.velrelix.ui.dialog.ProfileRegisterDialog
import com.velrelix.ui.dialog.SupportDialog
import com.velrelix.ui.dialog.TutorialDialog
import io.fabric.sdk.android.Fabric
import kotlinx.android.synthetic.main.activity_profile.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileNotFoundException
import java.text.NumberFormat

class ProfileActivity : BaseActivity() {
    /**
     * Listens for point_update and update_me; the field is kept so onDestroy can unregister the
     * same instance.
     */
    private var pointReceiver: BroadcastReceiver? = null

    /**
     * Lazy, so resources are first read at the first image load, after onCreate; one instance is
     * reused by every Picasso load into ivProfile.
     */
    private val mTransformation: Transformation by lazy {
        CircleTransformBuilder().setBorderColor(resources.getColor(R.color.common_photo_border)).setBorderWidth(3f).setBordered(false).toTransformation()
    }

    /**
     * Source image for the crop step: openCamera sets it to the file the camera writes, and a
     * gallery result sets it to the picked content Uri.
     */
    private var photoUri: Uri? = null
    /**
     * Path of the latest crop output; before each crop the old file is deleted and a new
     * timestamped name is made.
     */
    private var photoPath = ""

    /**
     * Kept so a crop result can be routed to these dialogs while they are visible.
     */
    private var myInfoDialog: ProfileRegisterDialog? = null
    private var qnaDialog: SupportDialog? = null

    companion object {
        /**
         * Request codes passed to startActivityForResult and matched in onActivityResult; they
         * must differ from each other and from CropImage's own request code.
         */
        private val galleryCode = 101
        private val cameraCode = 100
    }

    private fun registerPointReceiver() {
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach it, including the ones this activity sends itself.
        pointReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let {
                    when (it.action) {
                        "point_update" -> {
                            // point_update redraws only the two balance labels, while update_me
                            // also reloads the photo and the flag.
                            updatePointAndCash()
                        }

                        "update_me" -> {
                            refreshProfileViews()
                        }
                    }
                }
            }
        }

        val intentFilter = IntentFilter("point_update")
        intentFilter.addAction("update_me")
        // Must be matched by the unregister in onDestroy, or the manager keeps holding this
        // destroyed activity's receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(pointReceiver!!, intentFilter)
    }

    /**
     * Redraws the photo, nation flag and balances from MyInfo without touching the nickname,
     * email, age or join date that refreshProfileInfo also sets.
     */
    private fun refreshProfileViews() {
        // An empty small-image URL falls back to the bundled default drawable.
        if (MyInfo.imgSmall.isEmpty()) {
            Picasso.with(this).load(R.drawable.my_man).centerCrop().fit().transform(mTransformation).into(ivProfile)
        }
        else {
            Picasso.with(this).load(MyInfo.imgSmall).centerCrop().fit().transform(mTransformation).into(ivProfile)
        }

        try {
            // Resolves the flag by name at runtime, so each nation value needs a drawable of the
            // same name; a NotFoundException is only logged.
            ivNation.setImageResource(resources.getIdentifier(MyInfo.nation, "drawable", packageName))
        }
        catch(e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        // NumberFormat uses the default locale's grouping, e.g. 12345 shows as 12,345 in an
        // English locale.
        lblPoint.text = NumberFormat.getInstance().format(MyInfo.point)
        lblCash.text = NumberFormat.getInstance().format(MyInfo.cash)
    }

    /**
     * Lighter path for point_update: only the balances change, so no image is reloaded.
     */
    private fun updatePointAndCash() {
        lblPoint.text = NumberFormat.getInstance().format(MyInfo.point)
        lblCash.text = NumberFormat.getInstance().format(MyInfo.cash)
    }

    private fun setupClickListeners() {
        btClose.setOnClickListener {
            finish()
        }

        btMyInfo.setOnClickListener {
            // A new dialog on every click; the field is overwritten so the crop routing in
            // onActivityResult sees the latest one.
            myInfoDialog = ProfileRegisterDialog()
            myInfoDialog?.show(supportFragmentManager, "")
            // show only schedules the fragment transaction, so these values are still set before
            // the dialog builds its views.
            myInfoDialog?.registerMode = false
            myInfoDialog?.mListener = object : ProfileRegisterDialog.RegisterListener {
                override fun onComplete() {
                    // After an edit, balances are rebroadcast and every profile field is redrawn.
                    broadcastPointUpdate()
                }
            }
        }

        btPhoto.setOnClickListener {
            openPhotoSourceDialog()
        }

        btSound.setOnClickListener {
            AlarmSettingDialog.newInstance(object: AlarmSettingDialog.OnSettingListener {
                override fun onSettingChanged(shot: Boolean, alarm: Boolean) {
                    // The cancel listener cancels all calls on the shared client, not just this
                    // one.
                    LoadingDialog.showDialog(this@ProfileActivity, getString(R.string.msg_please_wait), UpdateSettingCancelListener)
                    // The server takes 0 when a switch is on and 1 when it is off, e.g. shot on
                    // and alarm off sends 0 and 1.
                    Http.updateSetting(MyInfo.userId, if (shot) 0 else 1, if (alarm) 0 else 1).enqueue(object: Callback<FmResponse> {
                        override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                            Toast.makeText(this@ProfileActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                            LoadingDialog.dismissDialog()
                        }

                        override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {
                            LoadingDialog.dismissDialog()

                            // Local settings use the same inverted encoding and are saved only
                            // once the server has replied; the response body is not inspected
                            // here.
                            MyInfo.screenshot = if (shot) 0 else 1
                            MyInfo.alarm = if (alarm) 0 else 1
                            MyInfo.saveSettings(this@ProfileActivity)
                            Toast.makeText(this@ProfileActivity, R.string.profile_08, Toast.LENGTH_SHORT).show()
                        }
                    })
                }
            }).show(supportFragmentManager, null)
        }

        btShop.setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
        }

        btRefound.setOnClickListener {
            AgreementDialog.newInstance().show(supportFragmentManager, "refound")
        }

        llCashToHeart.setOnClickListener {
            CashToHeartDialog.create().show(supportFragmentManager, "")
        }

        llHeartToCash.setOnClickListener {
            HeartToCashDialog.create().show(supportFragmentManager, "convertHeartToCash")
        }

        llHistory.setOnClickListener {
            HistoryDialog.newInstance().show(supportFragmentManager, "history")
        }

        llQna.setOnClickListener {
            // Kept in qnaDialog so a cropped photo can be shown in it while it is open.
            qnaDialog = SupportDialog()
            qnaDialog?.show(supportFragmentManager, "qna")
        }

        llShareKakao.setOnClickListener {
            shareKakao()
        }

        llShareFacebook.setOnClickListener {
            shareOnFacebook()
        }

        llGuide.setOnClickListener {
            TutorialDialog.newInstance().show(supportFragmentManager, "tutorial")
        }

        llIntro.setOnClickListener {
            AboutDialog.newInstance().show(supportFragmentManager, "about")
        }
    }

    private fun openPhotoSourceDialog() {
        // Both choices end in startActivityForResult, and their results come back through
        // onActivityResult.
        PhotoSourceDialog.newInstance(object : PhotoSourceDialog.PhotoSelectListener {
            override fun onGalleryClick() {
                openGallery()
            }

            override fun onCameraClick() {
                openCamera()
            }
        }).show(supportFragmentManager, "")
    }

    private fun broadcastPointUpdate() {
        // Other listeners for point_update refresh too; this activity's own receiver also gets it
        // and redraws the balances, and refreshProfileInfo then redraws the whole card.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("point_update"))
        refreshProfileInfo()
    }

    /**
     * Fills every profile view from MyInfo; onCreate calls it after setContentView, and edits call
     * it again through broadcastPointUpdate.
     */
    private fun refreshProfileInfo() {
        if (MyInfo.imgSmall.isEmpty()) {
            Picasso.with(this).load(R.drawable.my_man).centerCrop().fit().transform(mTransformation).into(ivProfile)
        }
        else {
            Picasso.with(this).load(MyInfo.imgSmall).centerCrop().fit().transform(mTransformation).into(ivProfile)
        }

        try {
            ivNation.setImageResource(resources.getIdentifier(MyInfo.nation, "drawable", packageName))
        }
        catch(e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        lblNickname.text = MyInfo.nickname
        lblEmail.text = MyInfo.mail
        // The age and the join date are put into format strings; the date first goes through
        // CommonUtil.reformatDateTime with a '.' argument.
        lblAge.text = String.format(resources.getString(R.string.format_age), MyInfo.age)
        ivGender.setImageResource(if (MyInfo.sex == UserInfo.Gender.MALE) R.drawable.ic_male else R.drawable.ic_female)
        lblRegDate.text = String.format(resources.getString(R.string.format_reg_date), CommonUtil.reformatDateTime(MyInfo.signupDate, "."))
        lblPoint.text = NumberFormat.getInstance().format(MyInfo.point)
        lblCash.text = NumberFormat.getInstance().format(MyInfo.cash)

        // Shows the point reward for sharing, with locale grouping.
        llShareFacebookDesc.text = String.format(resources.getString(R.string.profile_30), NumberFormat.getInstance().format(MyInfo.pointShare))
    }

    /**
     * Claims the share reward from the server first; the share dialog opens only after a reply
     * with result_code 0, so a failed request shows a toast and no dialog.
     */
    private fun shareOnFacebook() {
        LoadingDialog.showDialog(this, getString(R.string.msg_please_wait), ShareFacebookCancelListener)
        Http.shareFacebook(MyInfo.userId).enqueue(object : Callback<FmPointResponse> {
            override fun onFailure(call: Call<FmPointResponse>?, t: Throwable?) {
                Toast.makeText(this@ProfileActivity, resources.getString(R.string.msg_faild_connect_server), Toast.LENGTH_SHORT).show()
                LoadingDialog.dismissDialog()
            }

            override fun onResponse(call: Call<FmPointResponse>?, response: Response<FmPointResponse>?) {
                LoadingDialog.dismissDialog()

                response?.let {
                    it.body()?.let {
                        // Any nonzero result_code ends here, with the server's result_msg in a
                        // toast.
                        if (it.result_code != 0) {
                            Toast.makeText(this@ProfileActivity, it.result_msg, Toast.LENGTH_SHORT).show()
                        }
                        else {
                            // Must be taken before MyInfo.point is overwritten; e.g. a server
                            // total of 1500 against a stored 1000 gives 500 for the note text.
                            val deltaPoint = it.result_data.point - MyInfo.point

                            MyInfo.point = it.result_data.point

                            // 대화 상대 add
                            val targetUser = UserInfo()
                            // A fixed user with id 0 is saved so the note inserted below has a
                            // sender to show.
                            targetUser.userId = 0
                            targetUser.nickname = getString(R.string.message_12)
                            targetUser.birth = 1990
                            this@ProfileActivity.getCache().saveUser(targetUser)

                            // 쪽지 데이터베이스
                            this@ProfileActivity.getCache().insertNote(targetUser.userId, 0, String.format(getString(R.string.facebook_share_point), deltaPoint), false, false)

                            // 쪽지함 갱신
                            LocalBroadcastManager.getInstance(this@ProfileActivity).sendBroadcast(Intent("update_me"))
                            // update_me makes this activity's receiver reload the photo, flag and
                            // balances.
                            LocalBroadcastManager.getInstance(this@ProfileActivity).sendBroadcast(Intent("msg_box_update"))

                            val dialog = ShareDialog(this@ProfileActivity)
                            // Points at this app's own store page, built from the package name.
                            val appUrl = String.format("https://play.google.com/store/apps/details?id=%s", packageName)

                            // When canShow is false the points are still credited, but no share
                            // dialog opens.
                            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                                val linkContent = ShareLinkContent.Builder()
                                        .setContentUrl(Uri.parse(appUrl))
                                        .build()
                                dialog.show(linkContent)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Accepts any image type through the system picker; the chosen Uri arrives in onActivityResult
     * under galleryCode.
     */
    fun openGallery() {
        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(intent, galleryCode)
    }

    fun openCamera() {
        val openCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val fileName = "tmp_" + System.currentTimeMillis() + ".jpg"
        // The camera writes the full image to this app-private file, and the timestamp keeps the
        // names apart; photoUri is kept so the crop can read it after cameraCode returns.
        photoUri = Uri.fromFile(File(getExternalFilesDir(null)!!.path, fileName))
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        startActivityForResult(openCameraIntent, cameraCode)
    }

    fun shareKakao() {
        try {
            // Builds a chat message with text, a 500 by 650 image and an app button whose launch
            // parameters carry MyInfo.userId, and on Android the store referrer carries it too.
            val kakaoLink = KakaoLink.getKakaoLink(this)
            val kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder()
            kakaoTalkLinkMessageBuilder.addText(getString(R.string.text_share))
            kakaoTalkLinkMessageBuilder.addImage("http://admin.share.example/static/img/kakao/share_kakao.jpg", 500, 650)
            kakaoTalkLinkMessageBuilder.addAppButton(getString(R.string.msg_do_viewtime), AppActionBuilder().addActionInfo(
                    AppActionInfoBuilder.createAndroidActionInfoBuilder().setExecuteParam("par1=" + MyInfo.userId).setMarketParam("referrer=kakaolink%23" + MyInfo.userId + "%23").build()
            ).addActionInfo(
                    AppActionInfoBuilder.createiOSActionInfoBuilder(AppActionBuilder.DEVICE_TYPE.PHONE).setExecuteParam("par1=" + MyInfo.userId).build()
            ).build())
            kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder, this)
        }
        catch (e: KakaoParameterException) {
            // Invalid builder input is only logged, and no message is sent.
            e.printStackTrace()
        }
    }

    /**
     * Set to the crop output just before uploadProfilePhoto runs; an empty value makes the upload
     * do nothing.
     */
    private var pendingUploadPath = ""
    fun uploadProfilePhoto() {
        if (!pendingUploadPath.isEmpty()) {
            // The user id and the image are both sent as multipart parts; the image part is named
            // file and keeps the local file name.
            val reqUserId = RequestBody.create(MediaType.parse("multipart/form-data"), MyInfo.userId.toString())

            try {
                // The file sent is the one at photoPath, which onActivityResult set to the same
                // crop output as pendingUploadPath.
                if (FileUtils.isExistingFile(photoPath)) {
                    val file = File(photoPath)
                    val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)

                    val body = MultipartBody.Part.createFormData("file", file.name, requestFile)

                    LoadingDialog.showDialog(this@ProfileActivity, getString(R.string.msg_please_wait), UploadPhotoCancelListener)
                    Http.updatePhotoProfile(reqUserId, body).enqueue(object : Callback<FmSigninInfo> {
                        override fun onFailure(call: Call<FmSigninInfo>?, t: Throwable?) {
                            Toast.makeText(this@ProfileActivity, resources.getString(R.string.msg_faild_connect_server), Toast.LENGTH_SHORT).show()
                            LoadingDialog.dismissDialog()
                        }

                        override fun onResponse(call: Call<FmSigninInfo>?, response: Response<FmSigninInfo>?) {
                            LoadingDialog.dismissDialog()

                            response?.let {
                                it.body()?.let {
                                    if (it.result_code != 0) {
                                        Toast.makeText(this@ProfileActivity, it.result_msg, Toast.LENGTH_SHORT).show()
                                        // Returns from onResponse, so a rejected upload leaves
                                        // MyInfo unchanged.
                                        return
                                    }
                                    // The reply's user record replaces the cached one and is saved
                                    // before the screen is told to redraw.
                                    MyInfo.applyData(it.result_data)
                                    MyInfo.saveUser(this@ProfileActivity)
                                    LocalBroadcastManager.getInstance(this@ProfileActivity).sendBroadcast(Intent("update_me"))
                                    broadcastPointUpdate()
                                    Toast.makeText(this@ProfileActivity, R.string.profile_21, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
                }
            }
            catch (exFnf: FileNotFoundException) {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK is handled, so a cancelled pick, photo or crop changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == galleryCode) {
                if (data != null) {
                    // With no data, photoUri keeps whatever value it held before.
                    photoUri = data.getData()
                }

                // The previous crop output is deleted before a fresh timestamped path is chosen
                // for the next crop.
                FileUtils.deleteRecursively(photoPath)
                photoPath = getExternalFilesDir(null)!!.path + "/tmp_" + System.currentTimeMillis().toString() + ".jpg"

                val resultUri = Uri.fromFile(File(photoPath))
                photoUri?.let {
                    // Starts a 1:1 crop with guidelines that writes into photoPath; its result
                    // returns under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(photoUri).setOutputUri(resultUri).setAspectRatio(1, 1).setGuidelines(CropImageView.Guidelines.ON).start(this)
                }
            }
            else if (requestCode == cameraCode) {
                FileUtils.deleteRecursively(photoPath)
                photoPath = getExternalFilesDir(null)!!.path + "/tmp_" + System.currentTimeMillis().toString() + ".jpg"
                val resultUri = Uri.fromFile(File(photoPath))

                photoUri?.let {
                    // photoUri here is the file that openCamera handed to the camera.
                    CropImage.activity(photoUri).setOutputUri(resultUri).setAspectRatio(1, 1).setGuidelines(CropImageView.Guidelines.ON).start(this)
                }
            }
            else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The order matters: an open profile edit dialog gets the photo first, then an
                // open support dialog, and only when neither is visible is the photo uploaded as
                // the profile picture.
                if (myInfoDialog != null && myInfoDialog!!.isVisible) {
                    myInfoDialog!!.updatePhoto(photoPath)
                    return
                }

                if (qnaDialog != null && qnaDialog!!.isVisible) {
                    qnaDialog!!.showImage(photoPath)
                    return
                }

                // 자동 등록
                pendingUploadPath = photoPath
                uploadProfilePhoto()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starts crash reporting before the layout is inflated, with debuggable(true).
        Fabric.with(Fabric.Builder(this).kits(Crashlytics()).debuggable(true).build())
        setContentView(R.layout.activity_profile)
        setupClickListeners()
        // The views are filled before the receiver is registered, so any broadcast that arrives
        // updates views that already hold data.
        refreshProfileInfo()

        registerPointReceiver()
    }

    override fun onDestroy() {
        // Null only if onCreate never reached registerPointReceiver.
        pointReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }

        super.onDestroy()
    }
}
