/*
 * Minimal response envelope holding only result_code and result_msg, for calls that return no
 * payload.
 */
package com.velrelix.data.http.model

class FmResponse(val result_code: Int,
                 val result_msg: String)
