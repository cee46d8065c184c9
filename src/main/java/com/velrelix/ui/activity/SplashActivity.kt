/*
 * Runs app start. If any of six runtime permissions is missing, it requests them. Otherwise it
 * reads an optional notification payload from the launch intent and starts an update check. The
 * update response shows an optional or a forced store-update dialog, or moves on to sign-in, and a
 * failed check also moves on to sign-in. Sign-in sends the device id with saved referer data and
 * branches on result_code to open the main screen, open the intro screen, show a block dialog,
 * open the store page or just close. The notification and zzalInfo fields hold the launch payload
 * across these asynchronous callbacks until openNextScreen forwards it.
 */
package com.velrelix.ui.activity

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.LoginEvent
import com.mntwon.viewting.R
import com.velrelix.MyApplication
import com.velrelix.data.cache.getCache
import com.velrelix.data.http.HttpService
import com.velrelix.data.http.model.FmSigninInfo
import com.velrelix.data.http.model.FmUpdateInfoResponse
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.ZzalInfo
import com.velrelix.di.activity.SplashActivityModule
import com.velrelix.helper.CommonUtil
import com.velrelix.ui.dialog.BlockAlertDialog
import com.velrelix.ui.dialog.PopupMessageDialog

import io.fabric.sdk.android.Fabric

import javax.inject.Inject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {

    @Inject
    lateinit var http: HttpService

    /**
     * Notification type read from the launch intent, kept so openNextScreen can pass it to
     * MainActivity after a successful sign-in.
     */
    private var notification: String? = null
    /**
     * Set only when notification is NewZzalbeComment and the intent carries a non-null ZzalbeInfo
     * extra.
     */
    private var zzalInfo: ZzalInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Crashlytics, Answers init
        Fabric.with(this, Crashlytics())
        Fabric.with(this, Answers())
        setContentView(R.layout.activity_splash)

        // Injection has to come before either branch below, since both lead to calls on http.
        MyApplication.graph.createSplashActivitySubcomponent(SplashActivityModule(this)).inject(this)

        // All six permissions must already be granted to skip the request; a single missing one
        // asks for the whole set again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions()
        } else {
            if (intent != null) {
                notification = intent.getStringExtra("Notification")
                // The payload is read only for this notification type; other types forward just
                // the notification string.
                if (notification != null && notification == "NewZzalbeComment") {
                    val obj = intent.getSerializableExtra("ZzalbeInfo")
                    if (obj != null) {
                        zzalInfo = obj as ZzalInfo
                    }
                }
            }
            checkForUpdate()
        }
    }

    private fun requestPermissions() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), permissionRequestCode)
    }

    /**
     * Results for any other request code are ignored. Declining even one permission shows a toast
     * and closes the splash with no retry. This path goes straight to the update check without
     * reading the launch intent, so notification and zzalInfo stay null here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // An empty grantResults array means the request was interrupted: nothing was granted.
            var allGranted = grantResults.isNotEmpty()
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false
                    break
                }
            }
            if (allGranted) {
                checkForUpdate()
            } else {
                Toast.makeText(baseContext, R.string.common_permissions_not_granted, Toast.LENGTH_LONG).show()
                close()
            }
        }
    }

    /**
     * Starts the asynchronous chain; UpdateCallback decides whether sign-in follows.
     */
    private fun checkForUpdate() {
        http.updateInfo.enqueue(UpdateCallback(this))
    }

    private fun beginSignin() {
        signin()
    }

    /**
     * Without a network connection the splash closes at once instead of attempting sign-in.
     */
    private fun signin() {
        if (!CommonUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.msg_network_connection_error), Toast.LENGTH_SHORT).show()
            finish()
        } else {
            val userId = CommonUtil.getDeviceId(this)
            // Identifies the user by device id, together with the referer type and referer user
            // saved in MyInfo.
            http.signin(userId, MyInfo.loadRefererType(this), MyInfo.loadRefererUser(this)).enqueue(object : Callback<FmSigninInfo> {

                override fun onFailure(call: Call<FmSigninInfo>?, e: Throwable?) {
                    Toast.makeText(this@SplashActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                    finish()
                }

                // A null body, as Retrofit gives for a non-2xx response, matches no branch, so
                // nothing happens and the splash stays open.
                override fun onResponse(call: Call<FmSigninInfo>?, response: Response<FmSigninInfo>?) {
                    val data = response?.body()
                    if (data != null) {
                        when (data.result_code) {
                           -4 -> {
                               // -4 means blocked: the saved user is loaded so the block dialog
                               // can be built for that user id.
                               MyInfo.load(this@SplashActivity)
                               // With no saved user there is nothing to appeal for, so the
                               // splash just closes.
                               if (MyInfo.userId <= 0) {
                                   finish()
                                   return
                               }
                               val blockAlertDialog = BlockAlertDialog.create(MyInfo.userId)
                               blockAlertDialog.show(supportFragmentManager, "")
                           }
                            -3 -> {
                                // -3 shows the server message but still opens MainActivity, tagged
                                // with BlockType BlockNickname.
                                Toast.makeText(this@SplashActivity, data.result_msg,Toast.LENGTH_LONG).show()
                                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                                intent.putExtra("BlockType", "BlockNickname")
                                startActivity(intent)
                                finish()
                            }
                            - 2-> {
                                // -2 shows the server message and ends the splash.
                                Toast.makeText(this@SplashActivity, data.result_msg, Toast.LENGTH_SHORT).show()
                                finish()
                            }
                            0 -> {
                                // 0 is success. The returned data is applied to MyInfo and saved
                                // before the main screen opens, so MainActivity starts with the
                                // stored user.
                                Answers.getInstance().logLogin(LoginEvent().putMethod("SignIn").putSuccess(true))
                                MyInfo.applyData(data.result_data)
                                MyInfo.saveSettings(this@SplashActivity)
                                MyInfo.saveUser(this@SplashActivity)
                                openNextScreen(true)
                            }
                            -100 -> {
                                // -100 requires an app update. The splash finishes, the store app
                                // is tried first, and the browser store page is used if no
                                // activity handles the market scheme.
                                Toast.makeText(this@SplashActivity, data.result_msg, Toast.LENGTH_SHORT).show()
                                finish()
                                try {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                                } catch (e: ActivityNotFoundException) {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
                                }
                            }
                            else -> {
                                // Any other code is treated as signed out. The saved user and
                                // cached tables are cleared, a failed cache reset is only logged,
                                // and the intro screen opens.
                                MyInfo.clearUser(this@SplashActivity)
                                try {
                                    this@SplashActivity.getCache().resetTables()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                openNextScreen(false)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * signedIn picks the intro or the main screen, and the splash finishes either way so Back does
     * not return to it. An empty notification string is not forwarded.
     */
    fun openNextScreen(signedIn: Boolean) {
        if (!signedIn) {
            startActivity(Intent(this, IntroActivity::class.java))
        } else {
            val mainScreen = Intent(this, MainActivity::class.java)
            if (notification != null && notification!!.length > 0) {
                mainScreen.putExtra("Notification", notification)
            }
            if (zzalInfo != null) {
                mainScreen.putExtra("ZzalbeInfo", zzalInfo!!)
            }
            startActivity(mainScreen)
        }
        finish()
    }

    fun close() {
        finish()
    }

    /**
     * Handles the update-check response. A null result_data means no update, so sign-in follows.
     * ForceUpdate 0 offers an optional update with a retry button that continues to sign-in, and
     * ForceUpdate 1 offers only the store link. Both dialogs are non-cancelable, so the user must
     * press a button. A null body, or any other ForceUpdate value, shows nothing and does not
     * start sign-in.
     */
    private class UpdateCallback(private val activity: SplashActivity) : Callback<FmUpdateInfoResponse> {

        override fun onResponse(call: Call<FmUpdateInfoResponse>?, response: Response<FmUpdateInfoResponse>?) {
            val data = response?.body()
            if (data != null) {
                if (data.result_data == null) {
                    activity.beginSignin()
                } else {
                    if (data.result_data != null && data.result_data!!.ForceUpdate == 0) {
                        val title = activity.getString(R.string.msg_software_update)
                        val message = data.result_data!!.UpdateMsg
                        val dialog = PopupMessageDialog.create(title, message, true, StoreLinkListener(data, this), RetryListener(this))
                        dialog.setCancelable(false)
                        dialog.show(activity.supportFragmentManager, "")
                    } else if (data.result_data != null && data.result_data!!.ForceUpdate == 1) {
                        val title = activity.getString(R.string.msg_software_update)
                        val message = data.result_data!!.UpdateMsg
                        val dialog = PopupMessageDialog.create(title, message, false, ForceStoreLinkListener(data, this))
                        dialog.setCancelable(false)
                        dialog.show(activity.supportFragmentManager, "")
                    }
                }
            }
        }

        /**
         * A failed update check does not stop start-up; sign-in proceeds anyway.
         */
        override fun onFailure(call: Call<FmUpdateInfoResponse>?, e: Throwable?) {
            activity.beginSignin()
        }

        /**
         * Opens the store page for the package named in the response, falls back to the web page
         * when no app handles the market scheme, then closes the splash.
         */
        private class ForceStoreLinkListener internal constructor(private val response: FmUpdateInfoResponse, private val outer: UpdateCallback) : View.OnClickListener {

            override fun onClick(v: View?) {
                try {
                    outer.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + response.result_data!!.Package)))
                } catch (e: ActivityNotFoundException) {
                    outer.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + response.result_data!!.Package)))
                }
                outer.activity.close()
            }
        }

        /**
         * Behaves the same as ForceStoreLinkListener but serves the optional-update dialog, whose
         * other button is RetryListener.
         */
        private class StoreLinkListener internal constructor(private val response: FmUpdateInfoResponse, private val outer: UpdateCallback) : View.OnClickListener {

            override fun onClick(v: View?) {
                try {
                    outer.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + response.result_data!!.Package)))
                } catch (e: ActivityNotFoundException) {
                    outer.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + response.result_data!!.Package)))
                }
                outer.activity.close()
            }
        }

        /**
         * Skips the optional update and continues to sign-in.
         */
        private class RetryListener(private val outer: UpdateCallback) : View.OnClickListener {

            override fun onClick(v: View?) {
                outer.activity.beginSignin()
            }
        }
    }

    companion object {

        /**
         * Request code matched in onRequestPermissionsResult to tell this permission request apart
         * from any other.
         */
        private var permissionRequestCode = 1
    }
}
