/*
 * Pairs a result code and message with a payload of posts and an optional latest best post, all
 * using the same per-post record.
 */
package com.velrelix.data.http.model

class FmZzalInfoResponse(
    val result_code: Int,
    val result_msg: String,
    val result_data: FmZallData
) {
    /**
     * latest_best_zzalbe may be null, while zzalbes is declared non-null.
     */
    class FmZallData(
        val zzalbes: List<FmZzalInfo>,
        val latest_best_zzalbe: FmZzalInfo?
    )

    /**
     * Constructor defaults set zzalbe_id to -1 and most strings to empty text; image has no
     * default and may be null.
     */
    class FmZzalInfo(
        val zzalbe_id: Int = -1,
        val title: String = "",
        val content: String = "",
        val image: String?,
        val regtime: String = "",
        val category: Int,
        val is_profile_image: Int,
        val is_profile_video: Int,
        val profile_video_url: String = "",
        val hits: Int,
        val recommends: Int,
        val comments: Int,
        val event: Int,
        val event_point: Int,
        val uid: Int,
        val img_small: String = "",
        val nickname: String = "",
        val sex: Int,
        val birth: Int,
        val online: Int,
        val busy: Int,
        val nation: String = "",
        val nation_name: String = ""
    )
}
