/*
 * Models a user profile that can be built from the server model FmUserInfo or from a JSONObject,
 * or copied into an existing instance. toJson writes every key fromJson reads, so a round trip
 * restores id, names, image, sex, birth, point, screenshot, mask, location and nation fields;
 * online, busy and motto are not carried. age and distanceText are recomputed on each read, the
 * latter measured from the MyInfo singleton.
 */
package com.velrelix.data.model

import com.velrelix.data.http.model.FmUserInfo
import com.velrelix.helper.CommonUtil
import java.io.Serializable
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject

open class UserInfo : Serializable {
    var userId: Int = -1
    var imgSmall: String = ""
    var nickname: String = ""
    var sex: Int = 0
    var birth: Int = 0
    var point: Int = 0
    var screenshot: Int = 0
    var online: Int = 0
    var busy: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var nation: String = ""
    var nationName: String = ""
    var mask: Int = -1
    var motto: String = ""

    /**
     * Overwrites the profile in place but leaves nationName and motto untouched; mask changes only
     * when data.mask is non-null.
     */
    fun updateFrom(data: FmUserInfo) {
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
        nation = data.nation
        data.mask?.let {
            mask = it
        }
    }

    object Gender {
        const val MALE = 1
        const val FEMALE = 2
    }

    companion object {
        var seenCount: Int = 0
            private set

        var displayMode: Int = 1
            private set

        private var defaultMode = 1

        /**
         * Unlike updateFrom, it sets nationName and never sets mask, which stays -1.
         */
        fun fromData(data: FmUserInfo) : UserInfo {
            val user = UserInfo()
            user.userId = data.id
            user.imgSmall = data.img_small
            user.nickname = data.nickname
            user.sex = data.sex
            user.birth = data.birth
            user.point = data.point
            user.screenshot = data.screenshot
            user.online = data.online
            user.busy = data.busy
            user.latitude = data.latitude
            user.longitude = data.longitude
            user.nation = data.nation
            user.nationName = data.nation_name
            return user
        }

        /**
         * Keys are read in order, and the first missing or mistyped key throws JSONException,
         * which is swallowed. For example, a missing "sex" keeps uid, nickname and img_small and
         * leaves sex and every later field at its default.
         */
        @JvmStatic fun fromJson(p_json: JSONObject) : UserInfo {
            val user = UserInfo()
            try {
                user.userId = p_json.getInt("uid")
                user.nickname = p_json.getString("nickname")
                user.imgSmall = p_json.getString("img_small")
                user.sex = p_json.getInt("sex")
                user.birth = p_json.getInt("birth")
                user.point = p_json.getInt("point")
                user.screenshot = p_json.getInt("screenshot")
                user.mask = p_json.getInt("mask")
                user.latitude = p_json.getDouble("latitude")
                user.longitude = p_json.getDouble("longitude")
                user.nation = p_json.getString("nation")
                user.nationName = p_json.getString("nation_name")
            } catch (e: JSONException) { }
            return user
        }
    }

    val age: Int
        get() {
            // Treats birth as a calendar year and ignores month and day, so a birthday still ahead
            // this year already counts.
            val currYear = Calendar.getInstance().get(Calendar.YEAR)
            return (currYear - birth)
        }

    val distanceText: String
        get() {
            val dis = CommonUtil.distanceKm(MyInfo, this)
            // A positive distance is shown with one decimal place, so 12.34 becomes "12.3km"; zero
            // or a negative value gives "???km".
            return if (dis > 0) {
                "%.1fkm".format(dis)
            } else {
                "???km"
            }
        }

    /**
     * put throws JSONException for a NaN or infinite double; the trace is printed and the partly
     * filled object is returned.
     */
    fun toJson() : JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("uid", userId)
            jsonObject.put("img_small", imgSmall)
            jsonObject.put("nickname", nickname)
            jsonObject.put("sex", sex)
            jsonObject.put("birth", birth)
            jsonObject.put("point", point)
            jsonObject.put("motto", 0)
            jsonObject.put("diamond", 0)
            jsonObject.put("screenshot", screenshot)
            jsonObject.put("mask", mask)
            jsonObject.put("latitude", latitude)
            jsonObject.put("longitude", longitude)
            jsonObject.put("nation", nation)
            jsonObject.put("nation_name", nationName)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }
}
