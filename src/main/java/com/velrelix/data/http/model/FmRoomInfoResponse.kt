/*
 * Carries a result code and message around one nested room record.
 */
package com.velrelix.data.http.model

class FmRoomInfoResponse(
    val result_code: Int,
    val result_msg: String,
    val result_data: FmRoomInfo
) {
    /**
     * Because FmRoomInfo is an inner class, each instance holds a reference to its enclosing
     * response.
     */
    inner class FmRoomInfo(
        val id: Int,
        val room_url: String,
        val room_id: String,
        val create_uid: Int,
        val join_uid: Int,
        val type: Int,
        val user_info: FmUserInfo?,
        val point: Int?,
        val chat_max_time: Int?
    )
}
