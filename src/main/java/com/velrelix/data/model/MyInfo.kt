/*
 * Holds the signed-in user's own profile as a process-wide singleton that extends UserInfo with
 * points, timers, account and filter fields. Values arrive from the server through applyData, are
 * written to the "UserInfo" preferences by saveUser and are read back by load. Settings, the
 * rating flag, push registration and referrer values go to a separate "pref_setting" file. Fields
 * reach disk only when a save method is called, and each save uses apply, so the write happens
 * asynchronously.
 */
package com.velrelix.data.model

import android.content.Context
import com.velrelix.data.http.model.FmMyInfo
import com.velrelix.helper.CommonUtil
import java.util.Calendar

object MyInfo : UserInfo() {
    private var favLocation = 0
    var favNation = "auto"
    var favSex = -1
    /**
     * Persisted twice: saveUser writes it as "Alarm" in "UserInfo" and saveSettings writes
     * "pref_user_alarm"; load reads only the first.
     */
    var alarm = 0

    var pointChat = 0
        private set
    var pointSex = 0
        private set
    private var pointLocation = 0
    var pointShare = 0
        private set
    private var aiTime = 0
    private var freeTime = 0
    /**
     * load falls back to 20 when no value is stored; otherwise it comes from preferences or
     * applyData.
     */
    var rejectTime = 0
        private set
    private var pointNote = 0
    private var pointReferrer = 0

    private var referrerUser = ""
    private var referrerType = ""

    var accountId = 0
        private set
    var mail = ""
        private set
    var signupDate = ""
        private set
    var cash = 0

    /**
     * Incoming direct calls (XmppEndPointService): autoResponse 1 declines every call;
     * backgroundCallMode 0 declines calls while the app is in the background. Not stored.
     */
    var autoResponse = 0
    var backgroundCallMode = 0

    init {
        // applyData never assigns mask, so it stays -1 here unless other code changes it.
        mask = -1
    }

    /**
     * Restores each field saveUser writes, using the given default for a missing key (UserId -1,
     * so isLoggedIn is false), and returns the singleton for chaining. Latitude and longitude were
     * stored as Float, so they come back with float precision only.
     */
    fun load(context: Context) : MyInfo {
        val pref = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
        if (pref != null) {
            userId = pref.getInt("UserId", -1)
            nickname = pref.getString("Nickname", "")!!
            imgSmall = pref.getString("Img_Small", "")!!
            sex = pref.getInt("Sex", 0)
            birth = pref.getInt("Birth", 0)
            point = pref.getInt("Point", 0)
            latitude = pref.getFloat("Latitude", 0f).toDouble()
            longitude = pref.getFloat("Longitude", 0f).toDouble()
            cash = pref.getInt("Cash", 0)
            pointChat = pref.getInt("Point_Chat", 0)
            pointSex = pref.getInt("Point_Sex", 0)
            pointLocation = pref.getInt("Point_Location", 0)
            pointShare = pref.getInt("Point_Share", 0)
            aiTime = pref.getInt("AI_TIME", 0)
            rejectTime = pref.getInt("REJECT_TIME", 20)
            accountId = pref.getInt("AccountId", 0)
            favLocation = pref.getInt("Fav_Location", 0)
            favSex = pref.getInt("Fav_Sex", -1)
            alarm = pref.getInt("Alarm", 0)
        }
        // The favourite-sex filter is reset once its stored expiry time has passed
        val pref2 = context.getSharedPreferences("pref_setting", Context.MODE_PRIVATE)
        // A missing expiry key reads as 0, which is always earlier than now, so favSex stays set
        // only while a stored expiry lies in the future.
        if (pref2.getLong("pref_fav_sex", 0) < Calendar.getInstance().timeInMillis) {
            favSex = -1
        }
        return this
    }

    /**
     * Stores the push registration id together with the current app version code; a version string
     * that is not a decimal integer makes parseInt throw NumberFormatException before anything is
     * written.
     */
    fun saveGcmRegId(context: Context, regId: String) {
        val prefs = context.getSharedPreferences("pref_setting", Context.MODE_PRIVATE)
        val appVersion = Integer.parseInt(CommonUtil.getAppVersionCode(context))
        var editor = prefs.edit()
        editor.putString("pref_gcm_regid", regId)
        editor.putInt("pref_app_version", appVersion)
        editor.apply()
    }

    /**
     * Updates memory only, so call saveUser afterwards to persist. load does not read screenshot,
     * online, busy, freeTime, pointNote, pointReferrer, signupDate, mail or nation back, so after
     * a process restart they hold defaults until applyData runs again.
     */
    fun applyData(data: FmMyInfo) {
        apply {
            userId = data.id
            imgSmall = data.img_small
            nickname = data.nickname
            sex = data.sex
            birth = data.birth
            point = data.point
            screenshot = data.screenshot
            online = data.online
            busy = data.busy
            latitude = data.latitude
            longitude = data.longitude
            cash = data.cash
            alarm = data.alarm
            accountId = data.account_id
            pointChat = data.point_chat
            pointSex = data.point_sex
            pointLocation = data.point_location
            pointShare = data.point_share
            aiTime = data.ai_time
            freeTime = data.free_time
            rejectTime = data.reject_time
            pointNote = data.point_note
            pointReferrer = data.point_referrer
            signupDate = data.signup_date
            mail = data.mail
            nation = data.nation
        }
    }

    /**
     * Kept in memory until saveReferer writes it; the load methods read preferences without
     * updating these fields.
     */
    fun setReferer(refererUser: String, refererType: String) {
        referrerUser = refererUser
        referrerType = refererType
    }

    /**
     * Only userId is reset, in memory and on disk; the other stored fields remain, and load still
     * restores them.
     */
    fun clearUser(context: Context) {
        userId = -1
        val pref = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putInt("UserId", -1)
        edit.apply()
    }
    /**
     * Mirrors load: every key load reads is written here, so a later load restores them. Latitude
     * and longitude are narrowed to Float.
     */
    fun saveUser(context: Context) {
        val pref = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putInt("UserId", MyInfo.userId)
        edit.putString("Nickname", MyInfo.nickname)
        edit.putString("Img_Small", MyInfo.imgSmall)
        edit.putInt("Sex", MyInfo.sex)
        edit.putInt("Birth", MyInfo.birth)
        edit.putInt("Point", MyInfo.point)
        edit.putInt("Cash", cash)
        edit.putInt("AccountId", accountId)
        edit.putInt("Point_Chat", pointChat)
        edit.putInt("Point_Sex", pointSex)
        edit.putInt("Point_Location", pointLocation)
        edit.putInt("Point_Share", pointShare)
        edit.putInt("AI_TIME", aiTime)
        edit.putFloat("Latitude", MyInfo.latitude.toFloat())
        edit.putFloat("Longitude", MyInfo.longitude.toFloat())
        edit.putInt("Fav_Location", favLocation)
        edit.putString("Fav_Nation", favNation)
        edit.putInt("Fav_Sex", favSex)
        edit.putInt("Alarm", alarm)
        edit.putInt("REJECT_TIME", rejectTime)
        edit.apply()
    }

    /**
     * Returns what saveReferer last persisted, not the in-memory referrer.
     */
    fun loadRefererType(context: Context) : String {
        val pref = context.getSharedPreferences("pref_setting", Context.MODE_PRIVATE)
        return pref.getString("pref_referer_type", "")!!
    }
    fun loadRefererUser(context: Context) : String {
        val pref = context.getSharedPreferences("pref_setting", Context.MODE_PRIVATE)
        return pref.getString("pref_referer_user", "")!!
    }
    fun saveReferer(context: Context) {
        val pref = context.getSharedPreferences("pref_setting", Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString("pref_referer_type", referrerType)
        edit.putString("pref_referer_user", referrerUser)
        edit.apply()
    }

    /**
     * Writes to "pref_setting"; load does not read these keys back.
     */
    fun saveSettings(context: Context) {
        val pref = context.getSharedPreferences("pref_setting", Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putInt("pref_user_screenshot", screenshot)
        edit.putInt("pref_user_alarm", alarm)
        edit.apply()
    }

    fun markRated(context: Context) {
        val pref = context.getSharedPreferences("pref_setting", Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putInt("pref_user_rate_app", 1)
        edit.apply()
    }

    /**
     * Any stored value other than 1, including a missing key, counts as not rated.
     */
    fun isRated(context: Context) : Boolean {
        val pref = context.getSharedPreferences("pref_setting", Context.MODE_PRIVATE)
        return pref.getInt("pref_user_rate_app", 0) == 1
    }

    /**
     * userId is -1 both after a load with no saved user and after clearUser, so both cases give
     * false; 0 is also treated as logged out.
     */
    val isLoggedIn: Boolean
        get() = userId > 0
}
