/*
 * Pairs a result code and message with one FmMyInfo payload.
 */
package com.velrelix.data.http.model

class FmSigninInfo(
    val result_code: Int,
    val result_msg: String,
    val result_data: FmMyInfo
)
