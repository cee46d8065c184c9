/*
 * Carries only a result code and message, with no payload.
 */
package com.velrelix.data.http.model

class FmZzalCreateResponse(
        val result_code: Int,
        val result_msg: String)
