/*
 * Holds a post content response that bundles the text, a recommend status integer and an optional
 * comment list.
 */
package com.velrelix.data.http.model

class FmZzalbeContentResponse (
    val result_code: Int,
    val result_msg: String,
    val result_data: GetZzalbeContentResult
) {
    class GetZzalbeContentResult(
        val content: String,
        val recommend_status: Int,
        val comments: List<FmZzalbeCommentInfo>?
    )
}
