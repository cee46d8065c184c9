/*
 * Holds a flat user profile record; only mask is nullable, and location is given as latitude and
 * longitude doubles.
 */
package com.velrelix.data.http.model

class FmUserInfo(
    val id: Int,
    val img_small: String,
    val nickname: String,
    val sex: Int,
    val birth: Int,
    val point: Int,
    val screenshot: Int,
    val online: Int,
    val busy: Int,
    val mask: Int?,
    val latitude: Double,
    val longitude: Double,
    val nation: String,
    val nation_name: String
)
