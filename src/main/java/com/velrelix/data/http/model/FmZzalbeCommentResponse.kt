/*
 * Holds a comment list response; result_data is nullable, so callers must handle an absent list.
 */
package com.velrelix.data.http.model

class FmZzalbeCommentResponse(
    val result_code: Int,
    val result_msg: String,
    val result_data: List<FmZzalbeCommentInfo>?
)
