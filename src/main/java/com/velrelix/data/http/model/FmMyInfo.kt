/*
 * Profile data model filled by Gson, with JSON keys matching each property name, including
 * snake_case ones such as img_small, fav_location and signup_date.
 */
package com.velrelix.data.http.model

/**
 * The properties use non-null Kotlin types, but Gson sets fields reflectively, so a key missing
 * from the JSON can still leave null in a String field. Numeric fields left unset keep 0, and
 * latitude and longitude keep 0.0.
 */
class FmMyInfo(val id: Int,
               val img_small: String,
               val nickname: String,
               val sex: Int,
               val birth: Int,
               val motto: Int,
               val point: Int,
               val screenshot: Int,
               val online: Int,
               val busy: Int,
               val latitude: Double,
               val longitude: Double,
               val cash: Int,
               val fav_location: Int,
               val fav_sex: Int,
               val alarm: Int,
               val account_id: Int,
               val point_chat: Int,
               val nation: String,
               val point_sex: Int,
               val point_location: Int,
               val ai_time: Int,
               val free_time: Int,
               val reject_time: Int,
               val point_note: Int,
               val point_referrer: Int,
               val point_share: Int,
               val signup_date: String,
               val mail: String)
