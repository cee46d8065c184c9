/*
 * Collects a user's profile (photo, nickname, email, birth year, sex and nation) in a dialog, then
 * either signs the user up or updates the existing profile. registerMode selects the sign-up flow,
 * and editMode additionally forces the user to pick a new nickname. onCreateView sets how the
 * dialog can be cancelled, and onViewCreated calls initViews, which fills the controls from MyInfo
 * and wires every click handler. A nickname has to pass checkNickname, which records it in
 * checkedNickname; submitRegister and submitUpdate proceed only when that value equals the
 * nickname field. On success they apply the server data to MyInfo, save it, call
 * mListener.onComplete and dismiss the dialog.
 */
package com.velrelix.ui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.velrelix.AppConfig
import com.velrelix.MyApplication
import com.mntwon.viewting.R.id as ViewIds
import com.velrelix.data.http.HttpService
import com.velrelix.data.http.model.FmResponse
import com.velrelix.data.http.model.FmSigninInfo
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.CommonUtil
import com.velrelix.helper.FileUtils
import com.velrelix.helper.LoadingDialog
import com.velrelix.helper.transform.CircleTransformBuilder
import com.velrelix.ui.activity.MainActivity
import com.velrelix.ui.activity.ProfileActivity
import com.velrelix.ui.adapter.NationSpinnerAdapter
import com.velrelix.ui.widget.SelectAgainSpinner
import java.io.File
import java.io.FileNotFoundException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * registerMode and editMode are declared at the bottom but are read in onCreateDialog,
 * onCreateView and initViews, so the host must set them before the dialog is shown. mListener is
 * lateinit, so reaching a success branch before it is assigned throws
 * UninitializedPropertyAccessException.
 */
class ProfileRegisterDialog : DialogFragment() {
    /**
     * Resolved on first use to the application-wide HttpService instance; every request in this
     * class goes through it.
     */
    private val http: HttpService by lazy {
        MyApplication.HttpService
    }

    /**
     * Called once the server accepts a sign-up or profile update, after MyInfo is saved and before
     * the dialog dismisses itself.
     */
    interface RegisterListener {
        fun onComplete()
    }

    lateinit var mListener: RegisterListener

    /**
     * Lazy because resources needs an attached fragment; it is first built during initViews. Every
     * image load in this class uses this one instance.
     */
    private val mTransformation: Transformation by lazy {
        CircleTransformBuilder()
                .setBorderColor(resources.getColor(R.color.common_photo_border))
                .setBorderWidth(3.0f)
                .setBordered(false)
                .toTransformation()
    }

    /**
     * Stays empty until updatePhoto runs. While empty, sex changes swap the placeholder image and
     * submits send no file part.
     */
    private var photoPath = ""
    /**
     * Holds the last nickname accepted by the server, or the unchanged current nickname. Submits
     * compare it to the field text exactly. For example, after "abc" is checked, editing the field
     * to "abcd" blocks the submit until the check is run again.
     */
    private var checkedNickname = ""
    /**
     * Both values are reloaded from MyInfo's stored referer just before a request. After a
     * successful sign-up they are written back with setReferer and saveReferer.
     */
    private var requestType = ""
    private var partnerCode = ""

    /**
     * Filled by initViews and used as the birth picker's items, so a picker index maps straight
     * into this list.
     */
    private val birthYears = mutableListOf<String>()

    /**
     * nationLabels and nationCodes are parallel lists filled by initNationLists: index i of one
     * describes index i of the other.
     */
    private val nationLabels = mutableListOf<String>()
    private val nationCodes = mutableListOf<String>()

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // In register or edit mode the back key is swallowed, so the user cannot leave without
        // completing the form. Otherwise back dismisses the dialog.
        val dialog = object : Dialog(activity, theme) {
            override fun onBackPressed() {
                if (registerMode || editMode)
                    return
                dismiss()
            }
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Stretches the window to full width, lets the height follow the content, and clears the
        // window background so only the layout's own background shows.
        if (dialog != null) {
            dialog.window.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Called by the host once a gallery or camera pick returns. The path is stored for the next
     * submit and shown at once. The view!! call requires the dialog's view to still exist.
     */
    fun updatePhoto(imgPath: String) {
        photoPath = imgPath

        val u = Uri.fromFile(File(photoPath))

        Picasso.with(context).load(u).fit().centerCrop().transform(mTransformation).into(view!!.findViewById(ViewIds.iv_photo) as ImageView)
    }

    /**
     * A blank nickname returns silently. The server is asked in register or edit mode, when the
     * name differs from MyInfo.nickname, or when there is no current nickname. Otherwise the
     * current name is accepted locally: in plain update mode with MyInfo.nickname "abc" and field
     * "abc", no request is made and checkedNickname becomes "abc".
     */
    private fun checkNickname(nickname: String) {
        if (nickname.isNullOrBlank())
            return

        if (registerMode || editMode || nickname != MyInfo.nickname || MyInfo.nickname.isEmpty()) {
            http.checkNickname(nickname).enqueue(object : Callback<FmResponse> {
                override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                    Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {
                    if (response!= null) {
                        val body = response.body()
                        if (body != null) {
                            // Code 0 accepts the name and -1 clears checkedNickname and shows the
                            // server message. Any other code, a null response or a null body
                            // leaves checkedNickname as it was.
                            when (body.result_code) {
                                0 -> {
                                    checkedNickname = nickname

                                    Toast.makeText(context, resources.getString(R.string.profile_05), Toast.LENGTH_LONG).show()
                                }
                                -1 -> {
                                    checkedNickname = ""

                                    Toast.makeText(context, body.result_msg, Toast.LENGTH_LONG).show()
                                    return
                                }
                            }
                        }
                    }
                }

            })
        } else {
            checkedNickname = nickname

            Toast.makeText(context, resources.getString(R.string.profile_05), Toast.LENGTH_LONG).show()
        }
    }

    private fun initViews() {
        // The nation spinner shows the nation_type string array, and the adapter is also handed
        // the spinner itself.
        val nations = context!!.resources.getStringArray(R.array.nation_type)
        var spinAdapter = NationSpinnerAdapter(context!!, R.layout.item_nation, nations, view!!.findViewById(ViewIds.spNation) as Spinner)
        // Items use item_nation when closed and item_nation_spin in the drop-down list.
        spinAdapter.setDropDownViewResource(R.layout.item_nation_spin)
        (view!!.findViewById(ViewIds.spNation) as SelectAgainSpinner).adapter = spinAdapter

        // birth years from newest to oldest
        for (year in 2001 downTo 1950) {
            // Adds 52 entries, from "2001" at index 0 down to "1950" at index 51.
            birthYears.add(year.toString())
        }

        // init nation lists
        initNationLists()

        // The male placeholder is the starting image. The update branch below replaces it with the
        // stored photo when there is one.
        Picasso.with(context).load(R.drawable.my_man).fit().centerCrop().transform(mTransformation).into(view!!.findViewById(ViewIds.iv_photo) as ImageView)

        // Tapping the mail or birth field opens a list picker that writes the chosen value into
        // that field.
        view!!.findViewById<View>(ViewIds.etMail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showMailPicker()
            }
        })

        view!!.findViewById<View>(ViewIds.etBirth).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showBirthPicker()
            }
        })

        view!!.findViewById<View>(ViewIds.btn_check).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Sends whatever is currently typed, so the check matches the text at the moment
                // of the tap.
                checkNickname((view!!.findViewById(ViewIds.etNickname) as EditText).text.toString())
            }
        })

        view!!.findViewById<View>(ViewIds.btnRegister).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The same button runs both flows, chosen by registerMode at click time.
                if (registerMode)
                    submitRegister()
                else
                    submitUpdate()
            }
        })

        view!!.findViewById<View>(ViewIds.btnPhoto).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pickPhoto()
            }
        })

        (view!!.findViewById(ViewIds.llSex) as RadioGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            // Swaps only the placeholder image, and only while no photo was picked, so a chosen
            // photo survives a sex change.
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                when (checkedId) {
                    R.id.btSexFemale -> {
                        if (photoPath.isEmpty()) {
                            Picasso.with(context).load(R.drawable.my_women).fit().centerCrop().transform(mTransformation).into(view!!.findViewById(ViewIds.iv_photo) as ImageView)
                        }
                    }
                    R.id.btSexMale -> {
                        if (photoPath.isEmpty()) {
                            Picasso.with(context).load(R.drawable.my_man).fit().centerCrop().transform(mTransformation).into(view!!.findViewById(ViewIds.iv_photo) as ImageView)
                        }
                    }
                }
            }

        })

        // Sign-up hides the nation spinner and sends no nation field. The other branch fills every
        // control from MyInfo.
        if (registerMode) {
            // set register button title.
            (view!!.findViewById(ViewIds.btnRegister) as Button).text = resources.getString(R.string.profile_19)
            view!!.findViewById<View>(ViewIds.spNation).visibility = View.GONE
        } else {

            view!!.findViewById<View>(ViewIds.spNation).visibility = View.VISIBLE

            // An empty imgSmall falls back to the male placeholder whatever the stored sex is.
            if (MyInfo.imgSmall.isEmpty())
                Picasso.with(context).load(R.drawable.my_man).fit().centerCrop().transform(mTransformation).into(view!!.findViewById(ViewIds.iv_photo) as ImageView)
            else
                Picasso.with(context).load(MyInfo.imgSmall).fit().centerCrop().transform(mTransformation).into(view!!.findViewById(ViewIds.iv_photo) as ImageView)

            (view!!.findViewById(ViewIds.etNickname) as EditText).setText(MyInfo.nickname)
            // Pre-setting this lets an unchanged nickname pass the submit check without a server
            // call. In editMode, however, submitUpdate still rejects an unchanged name.
            checkedNickname = MyInfo.nickname
            (view!!.findViewById(ViewIds.etMail) as EditText).setText(MyInfo.mail)
            (view!!.findViewById(ViewIds.etBirth) as EditText).setText(MyInfo.birth.toString())
            (view!!.findViewById(ViewIds.btSexFemale) as RadioButton).isChecked = (MyInfo.sex == UserInfo.Gender.FEMALE)
            (view!!.findViewById(ViewIds.btSexMale) as RadioButton).isChecked = (MyInfo.sex == UserInfo.Gender.MALE)
            (view!!.findViewById(ViewIds.tvTitle) as TextView).text = resources.getString(R.string.profile_33)
            (view!!.findViewById(ViewIds.tvDesc) as TextView).text = ""

            (view!!.findViewById(ViewIds.btnRegister) as Button).text = resources.getString(R.string.profile_20)

            (view!!.findViewById(ViewIds.etBirth) as EditText).isEnabled = false

            (view!!.findViewById(ViewIds.llSex) as RadioGroup).isEnabled = false
            (view!!.findViewById(ViewIds.btSexFemale) as RadioButton).isEnabled = false
            (view!!.findViewById(ViewIds.btSexMale) as RadioButton).isEnabled = false

            (view!!.findViewById(ViewIds.etNickname) as EditText).setText(MyInfo.nickname)

            // Spinner positions follow the order of AppConfig.countryCodes; submitUpdate reads the
            // same index back. For example, a nation at index 3 selects position 3, and a nation
            // not in the list selects position 0.
            val pos = AppConfig.countryCodes.indexOf(MyInfo.nation)
            if (pos >= 0)
                (view!!.findViewById(ViewIds.spNation) as SelectAgainSpinner).setSelection(pos)
            else
                (view!!.findViewById(ViewIds.spNation) as SelectAgainSpinner).setSelection(0)
        }
    }

    /**
     * Entry 0 pairs the "Automatic" label with the device's country ISO from CommonUtil. The six
     * fixed entries follow in the same order in both lists.
     */
    private fun initNationLists() {
        nationLabels.add("Automatic")

        nationLabels.add(resources.getString(R.string.str_kr))
        nationLabels.add(resources.getString(R.string.str_th))
        nationLabels.add(resources.getString(R.string.str_uk))
        nationLabels.add(resources.getString(R.string.str_us))
        nationLabels.add(resources.getString(R.string.str_jp))
        nationLabels.add(resources.getString(R.string.str_cn))

        nationCodes.add(CommonUtil.getCountryIso(context!!))
        nationCodes.add("kr")
        nationCodes.add("th")
        nationCodes.add("uk")
        nationCodes.add("us")
        nationCodes.add("jp")
        nationCodes.add("cn")
    }

    /**
     * Shows the source chooser as a child fragment, and each choice is forwarded to the host
     * activity. The image is not returned here: the path reaches this dialog only through
     * updatePhoto.
     */
    private fun pickPhoto() {
        PhotoSourceDialog.newInstance(object : PhotoSourceDialog.PhotoSelectListener {
            override fun onGalleryClick() {
                // The host is MainActivity for sign-up and the forced rename, ProfileActivity for
                // the profile edit. The cast fails if the dialog is shown from any other host.
                if (context is MainActivity) {
                    (context as MainActivity).openGallery()
                } else {
                    (context as ProfileActivity).openGallery()
                }
            }

            override fun onCameraClick() {
                if (context is MainActivity) {
                    (context as MainActivity).openCamera()
                } else {
                    (context as ProfileActivity).openCamera()
                }
            }

        }).show(childFragmentManager, "")
    }

    /**
     * Checks run in this order: birth year, email, non-blank nickname, then a checked nickname.
     * The first failure shows a toast and stops. The birth field is filled from the year picker,
     * so toInt parses a year string.
     */
    private fun submitRegister() {
        // The callbacks use this context, which stays set once the dialog is closed or detached.
        val context = requireContext()
        val txtEmail = view!!.findViewById(ViewIds.etMail) as EditText
        val txtNickname = view!!.findViewById(ViewIds.etNickname) as EditText
        val txtBirth = view!!.findViewById(ViewIds.etBirth) as EditText
        val btnMale = view!!.findViewById(ViewIds.btSexMale) as RadioButton

        if (txtBirth.text.isEmpty() || txtBirth.text.toString().toInt() <= 0) {
            Toast.makeText(context, resources.getString(R.string.profile_04), Toast.LENGTH_SHORT).show()
            return
        }

        if (txtEmail.text.isEmpty()) {
            Toast.makeText(context, resources.getString(R.string.profile_01), Toast.LENGTH_SHORT).show()
            return
        }

        if (txtNickname.text.isEmpty() || txtNickname.text.isBlank()) {
            Toast.makeText(context, resources.getString(R.string.profile_02), Toast.LENGTH_SHORT).show()
            return
        }

        // An empty checkedNickname means no check has succeeded yet. A mismatch means the field
        // was edited after the last check.
        if (checkedNickname.isEmpty() || checkedNickname != txtNickname.text.toString()) {
            Toast.makeText(context, resources.getString(R.string.profile_03), Toast.LENGTH_SHORT).show()
            return
        }

        // load referer info
        requestType = MyInfo.loadRefererType(context!!)
        partnerCode = MyInfo.loadRefererUser(context!!)

        // Each value becomes its own form-data part. signup takes them in a different order from
        // how they are built here: sex before birth, and partner before type.
        val rDeviceId = RequestBody.create(MediaType.parse("multipart/form-data"), CommonUtil.getDeviceId(context!!))
        val rPhone = RequestBody.create(MediaType.parse("multipart/form-data"), CommonUtil.getPhoneNumber(context!!))
        val rNickname = RequestBody.create(MediaType.parse("multipart/form-data"), checkedNickname)
        val rMail = RequestBody.create(MediaType.parse("multipart/form-data"), txtEmail.text.toString())
        val rBirth = RequestBody.create(MediaType.parse("multipart/form-data"), txtBirth.text.toString())
        // Sends MALE only when the male button is checked, so a form with neither button checked
        // sends FEMALE.
        val rSex = RequestBody.create(MediaType.parse("multipart/form-data"), if (btnMale.isChecked) UserInfo.Gender.MALE.toString() else UserInfo.Gender.FEMALE.toString())
        val rType = RequestBody.create(MediaType.parse("multipart/form-data"), requestType)
        val rPartner = RequestBody.create(MediaType.parse("multipart/form-data"), partnerCode)

        // With a photo, the file goes up as a part named "file", and only if the path names an
        // existing file. When it does not, no request is sent.
        if (photoPath.isNotEmpty()) {
            try {
                if (FileUtils.isExistingFile(photoPath)) {
                    val file = File(photoPath)

                    val requestFile = RequestBody.create(
                            MediaType.parse("multipart/form-data"), file)

                    val body = MultipartBody.Part.createFormData("file", file.name, requestFile)

                    // Cancelling the loading dialog cancels every call queued on the shared OkHttp
                    // client, not only this sign-up.
                    LoadingDialog.showDialog(context!!, getString(R.string.msg_please_wait), DialogInterface.OnCancelListener { dialog ->
                        MyApplication.HttpClient.dispatcher().cancelAll()
                    })

                    http.signup(rDeviceId, rPhone, rNickname, rMail, rSex, rBirth,
                            rPartner, rType, body).enqueue(object : Callback<FmSigninInfo> {
                        override fun onFailure(call: Call<FmSigninInfo>?, t: Throwable?) {
                            Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                            LoadingDialog.dismissDialog()
                        }

                        override fun onResponse(call: Call<FmSigninInfo>?, response: Response<FmSigninInfo>?) {
                            if (response != null) {
                                val body = response.body()
                                if (body != null) {
                                    // On code 0: apply the returned data, persist the referer and
                                    // the user, notify the listener, then close the loader.
                                    // dismiss is skipped when the fragment is no longer added,
                                    // since the reply can arrive after the dialog is gone.
                                    if (body.result_code == 0) {
                                        MyInfo.applyData(body.result_data)

                                        MyInfo.setReferer(partnerCode, requestType)
                                        MyInfo.saveReferer(context!!)

                                        MyInfo.saveUser(context!!)

                                        mListener.onComplete()

                                        LoadingDialog.dismissDialog()
                                        if (isAdded) dismiss()
                                    } else {
                                        Toast.makeText(context, body.result_msg, Toast.LENGTH_SHORT).show()
                                        LoadingDialog.dismissDialog()
                                    }
                                }
                            }
                            // Also closes it when the response or its body is null.
                            LoadingDialog.dismissDialog()
                        }

                    })

                }
            } catch (ex: FileNotFoundException) {
            }

        } else {
            // This branch shows no loading dialog before sending, and a failure only shows a
            // toast.
            http.signup(rDeviceId, rPhone, rNickname, rMail, rSex, rBirth,
                    rPartner, rType).enqueue(object : Callback<FmSigninInfo> {
                override fun onFailure(call: Call<FmSigninInfo>?, t: Throwable?) {
                    Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<FmSigninInfo>?, response: Response<FmSigninInfo>?) {
                    if (response != null) {
                        val body = response.body()
                        if (body != null) {
                            if (body.result_code == 0) {
                                MyInfo.applyData(body.result_data)

                                MyInfo.setReferer(partnerCode, requestType)
                                MyInfo.saveReferer(context!!)

                                MyInfo.saveUser(context!!)

                                mListener.onComplete()

                                LoadingDialog.dismissDialog()
                                if (isAdded) dismiss()
                            } else {
                                Toast.makeText(context, body.result_msg, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }

            })
        }
    }

    /**
     * Runs when registerMode is false. Email and nickname must be non-empty, and the nickname must
     * be checked. Birth year and sex come from the disabled fields filled in initViews.
     */
    private fun submitUpdate() {
        // The callbacks use this context, which stays set once the dialog is closed or detached.
        val context = requireContext()
        val txtEmail = view!!.findViewById(ViewIds.etMail) as EditText
        val txtNickname = view!!.findViewById(ViewIds.etNickname) as EditText
        val txtBirth = view!!.findViewById(ViewIds.etBirth) as EditText
        val btnMale = view!!.findViewById(ViewIds.btSexMale) as RadioButton

        if (txtEmail.text.isEmpty()) {
            Toast.makeText(context, resources.getString(R.string.profile_01), Toast.LENGTH_SHORT).show()
            return
        }

        if (txtNickname.text.isEmpty()) {
            Toast.makeText(context, resources.getString(R.string.profile_02), Toast.LENGTH_SHORT).show()
            return
        }

        // An unchanged nickname counts as checked, so a plain update needs no server check to keep
        // the current name.
        if (txtNickname.text.toString() == MyInfo.nickname)
            checkedNickname = txtNickname.text.toString()

        if (checkedNickname.isEmpty() || checkedNickname != txtNickname.text.toString()) {
            Toast.makeText(context, resources.getString(R.string.profile_03), Toast.LENGTH_SHORT).show()
            return
        }

        // editMode demands a new name. With MyInfo.nickname "abc" and the field left at "abc",
        // edit mode stops here, while a plain update goes on.
        if (editMode && (checkedNickname == MyInfo.nickname)) {
            Toast.makeText(context, resources.getString(R.string.profile_03), Toast.LENGTH_SHORT).show()
            return
        }

        // The spinner position indexes AppConfig.countryCodes, matching the order initViews used
        // to select it.
        val selPos = (view!!.findViewById(ViewIds.spNation) as SelectAgainSpinner).selectedItemPosition
        val selCode = AppConfig.countryCodes[selPos]

        // The update carries the user id and the form values, plus a file part only in the photo
        // branch.
        val rUserId = RequestBody.create(MediaType.parse("multipart/form-data"), MyInfo.userId.toString())
        val rNickname = RequestBody.create(MediaType.parse("multipart/form-data"), checkedNickname)
        val rNation = RequestBody.create(MediaType.parse("multipart/form-data"), selCode)
        val rMail = RequestBody.create(MediaType.parse("multipart/form-data"), txtEmail.text.toString())
        val rBirth = RequestBody.create(MediaType.parse("multipart/form-data"), txtBirth.text.toString())
        val rSex = RequestBody.create(MediaType.parse("multipart/form-data"), if (btnMale.isChecked) UserInfo.Gender.MALE.toString() else UserInfo.Gender.FEMALE.toString())

        if (photoPath.isNotEmpty()) {
            try {
                // When the path does not name an existing file, nothing is sent and no loader is
                // shown.
                if (FileUtils.isExistingFile(photoPath)) {
                    val file = File(photoPath)

                    val requestFile = RequestBody.create(
                            MediaType.parse("multipart/form-data"), file)

                    val body = MultipartBody.Part.createFormData("file", file.name, requestFile)

                    requestType = MyInfo.loadRefererType(context!!)
                    partnerCode = MyInfo.loadRefererUser(context!!)

                    // As in sign-up, cancelling the loader cancels every call queued on the shared
                    // client.
                    LoadingDialog.showDialog(context!!, getString(R.string.msg_please_wait), DialogInterface.OnCancelListener { dialog ->
                        MyApplication.HttpClient.dispatcher().cancelAll()
                    })

                    http.updateProfile(rUserId, rNickname, rNation, rMail, rSex, rBirth,
                            body).enqueue(object : Callback<FmSigninInfo> {
                        override fun onFailure(call: Call<FmSigninInfo>?, t: Throwable?) {
                            Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                            LoadingDialog.dismissDialog()
                        }

                        override fun onResponse(call: Call<FmSigninInfo>?, response: Response<FmSigninInfo>?) {
                            if (response != null) {
                                val body = response.body()

                                // A non-zero code shows the server message and leaves MyInfo
                                // untouched.
                                if (body != null && body.result_code != 0)
                                    Toast.makeText(context, body.result_msg, Toast.LENGTH_SHORT).show()
                                else if (body != null) {

                                    // An accepted body is applied. The "update_me" broadcast tells
                                    // local listeners to reload the user's data.
                                    MyInfo.applyData(body.result_data)

                                    MyInfo.saveUser(context!!)

                                    mListener.onComplete()

                                    val broadcaster = LocalBroadcastManager.getInstance(context!!)
                                    broadcaster.sendBroadcast(Intent("update_me"))

                                    // Only the photo branch shows this extra toast after a
                                    // successful update.
                                    Toast.makeText(context, R.string.moment_image_approved, Toast.LENGTH_SHORT).show()

                                    LoadingDialog.dismissDialog()
                                    if (isAdded) dismiss()
                                }
                            }
                            // Runs for every non-failure callback, including after the success
                            // branch has already closed the loader.
                            LoadingDialog.dismissDialog()
                        }

                    })

                }
            } catch (ex: FileNotFoundException) {
            }

        } else {
            requestType = MyInfo.loadRefererType(context!!)
            partnerCode = MyInfo.loadRefererUser(context!!)

            LoadingDialog.showDialog(context!!, getString(R.string.msg_please_wait), DialogInterface.OnCancelListener { dialog ->
                MyApplication.HttpClient.dispatcher().cancelAll()
            })

            // Same request without a file part; the loader is shown first here too.
            http.updateProfile(rUserId, rNickname, rNation, rMail, rSex, rBirth).enqueue(object : Callback<FmSigninInfo> {
                override fun onFailure(call: Call<FmSigninInfo>?, t: Throwable?) {
                    Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                    LoadingDialog.dismissDialog()
                }

                override fun onResponse(call: Call<FmSigninInfo>?, response: Response<FmSigninInfo>?) {
                    if (response != null) {
                        val body = response.body()
                        // A non-zero code shows the server message. Code 0 applies and saves the
                        // data, notifies the listener and broadcasts "update_me".
                        if (body != null && body.result_code != 0)
                            Toast.makeText(context, body.result_msg, Toast.LENGTH_SHORT).show()
                        else if (body != null) {

                            MyInfo.applyData(body.result_data)

                            MyInfo.saveUser(context!!)

                            mListener.onComplete()

                            val broadcaster = LocalBroadcastManager.getInstance(context!!)
                            broadcaster.sendBroadcast(Intent("update_me"))

                            LoadingDialog.dismissDialog()
                            if (isAdded) dismiss()
                        }
                    }
                    // Also closes it when the update is refused or the response or its body is null.
                    LoadingDialog.dismissDialog()
                }

            })

        }
    }

    /**
     * Offers the Google account emails from CommonUtil as a tap list; a tap copies the chosen
     * address into the mail field. Touching outside or pressing back closes the list without
     * changing the field.
     */
    private fun showMailPicker() {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
        alertDialog.setTitle(getString(R.string.profile_06))

        val emails = CommonUtil.getGoogleAccountEmails(context!!)

        alertDialog.setItems(emails.toTypedArray(), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                (view!!.findViewById(ViewIds.etMail) as EditText).setText(emails[which])
                dialog!!.dismiss()
            }
        })

        val dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * Lists birthYears newest first; tapping index which copies birthYears[which] into the birth
     * field.
     */
    private fun showBirthPicker() {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
        alertDialog.setTitle(getString(R.string.profile_18))

        alertDialog.setItems(birthYears.toTypedArray(), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                (view!!.findViewById(ViewIds.etBirth) as EditText).setText(birthYears[which])
                dialog!!.dismiss()
            }
        })

        val dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * requestFeature must run before the dialog's content view is set, and DialogFragment sets
     * that content after this method returns. Register and edit modes turn off both outside-touch
     * and back cancellation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // request a window without the title
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        if (registerMode || editMode) {
            dialog.setCanceledOnTouchOutside(false)
            isCancelable = false
        } else {
            isCancelable = true
        }

        // Inflated without a parent; DialogFragment installs the returned view as the dialog's
        // content.
        return View.inflate(activity, R.layout.popup_register, null)
    }

    /**
     * A new instance defaults to the sign-up flow with editMode off. Both flags must be changed
     * before the dialog is shown.
     */
    var registerMode = true
    var editMode = false

    /**
     * initViews uses view!!, so it runs here, once the view from onCreateView has been attached to
     * the fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }
}
