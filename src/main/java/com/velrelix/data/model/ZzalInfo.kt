/*
 * Builds a serializable ZzalInfo, made of title, content, image, counters and an embedded author,
 * from either the server model FmZzalInfo or a JSONObject. Both paths parse regtime with the
 * pattern yyyy-MM-dd HH:mm:ss in the device's default time zone and use the current time when
 * parsing fails. Both also create the author as a new UserInfo that holds only a subset of profile
 * fields, so point, screenshot, mask and location stay at their UserInfo defaults and distanceText
 * on that author is measured from zero coordinates.
 */
package com.velrelix.data.model

import android.annotation.SuppressLint
import com.velrelix.data.http.model.FmZzalInfoResponse
import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class ZzalInfo : Serializable {
    var zzalId: Int = 0
    var user: UserInfo? = null
    var title: String? = null
    var content: String? = null
    var image: String? = null
    var regTime: Date? = null
    var category: Int = 0
    var profileImage: Int = 0
    var profileVideo: Int = 0
    var profileVideoUrl: String? = null
    var hits: Int = 0
    var recommends: Int = 0
    var comments: Int = 0
    var event: Int = 0
    var eventPoint: Int = 0

    companion object {
        @SuppressLint("SimpleDateFormat")
        fun fromData(data: FmZzalInfoResponse.FmZzalInfo) : ZzalInfo {
            val zzal = ZzalInfo()
            zzal.zzalId = data.zzalbe_id
            zzal.title = data.title
            zzal.content = data.content
            zzal.image = data.image
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            try {
                // A regtime that lacks the time part or has any other shape the pattern rejects
                // becomes the current time, so the conversion itself does not fail.
                zzal.regTime = format.parse(data.regtime)
            } catch (e: ParseException) {
                zzal.regTime = Date()
            }
            zzal.category = data.category
            zzal.profileImage = data.is_profile_image
            zzal.profileVideo = data.is_profile_video
            zzal.profileVideoUrl = data.profile_video_url
            zzal.hits = data.hits
            zzal.recommends = data.recommends
            zzal.comments = data.comments
            zzal.event = data.event
            zzal.eventPoint = data.event_point
            zzal.user = UserInfo()
            zzal.user?.userId = data.uid
            zzal.user?.imgSmall = data.img_small
            zzal.user?.nickname = data.nickname
            zzal.user?.sex = data.sex
            zzal.user?.birth = data.birth
            zzal.user?.online = data.online
            zzal.user?.busy = data.busy
            zzal.user?.nation = data.nation
            zzal.user?.nationName = data.nation_name
            return zzal
        }

        /**
         * Unlike fromData, any missing or mistyped key throws JSONException to the caller; only a
         * regtime value the pattern rejects is tolerated. The profile image and video fields, busy
         * and nation_name are never read, so profileImage and profileVideo stay 0, profileVideoUrl
         * stays null, and the author's busy and nationName keep their defaults.
         */
        @Throws(JSONException::class)
        fun fromJson(p_json: JSONObject) : ZzalInfo {
            val zzal = ZzalInfo()
            zzal.zzalId = p_json.getInt("zzalbe_id")
            zzal.title = p_json.getString("title")
            zzal.content = p_json.getString("content")
            zzal.image = p_json.getString("image")
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            try {
                zzal.regTime = format.parse(p_json.getString("regtime"))
            } catch (e: ParseException) {
                zzal.regTime = Date()
            }
            zzal.category = p_json.getInt("category")
            zzal.hits = p_json.getInt("hits")
            zzal.recommends = p_json.getInt("recommends")
            zzal.comments = p_json.getInt("comments")
            zzal.event = p_json.getInt("event")
            zzal.eventPoint = p_json.getInt("event_point")
            // The author is replaced by a fresh instance on every call, so the safe-call
            // assignments below always reach it.
            zzal.user = UserInfo()
            zzal.user?.userId = p_json.getInt("uid")
            zzal.user?.imgSmall = p_json.getString("img_small")
            zzal.user?.nickname = p_json.getString("nickname")
            zzal.user?.sex = p_json.getInt("sex")
            zzal.user?.birth = p_json.getInt("birth")
            zzal.user?.online = p_json.getInt("online")
            zzal.user?.nation = p_json.getString("nation")
            return zzal
        }
    }
}
