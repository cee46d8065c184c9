/*
 * Describes one comment together with its author's profile fields, and can copy that author into a
 * UserInfo for code that works with that type.
 */
package com.velrelix.data.http.model

import com.velrelix.data.model.UserInfo

class FmZzalbeCommentInfo(
    val comment_id: Int,
    val comment: String,
    val reg_time: String,
    val is_gift: Int,
    val gift_point: Int,
    val type: Int,
    val event_icon_url: String,
    val uid: Int,
    val img_small: String,
    val nickname: String,
    val sex: Int,
    val birth: Int,
    val point: Int,
    val screenshot: Int,
    val online: Int,
    val busy: Int,
    val latitude: Double,
    val longitude: Double,
    val nation: String,
    val nation_name: String
) {
    /**
     * Builds a new UserInfo on each call, mapping uid to userId and copying the name, point, sex,
     * birth, location and nation fields; the gift fields, screenshot, online and busy are not
     * copied.
     */
    fun getUserInfo(): UserInfo {
        val userInfo = UserInfo()
        userInfo.userId = uid
        userInfo.nickname = nickname
        userInfo.point = point
        userInfo.sex = sex
        userInfo.birth = birth
        userInfo.latitude = latitude
        userInfo.longitude = longitude
        userInfo.nation = nation

        userInfo.imgSmall = img_small
        userInfo.nationName = nation_name

        return userInfo
    }
}
