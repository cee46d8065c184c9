/*
 * Holds an image response whose payload is a single string in result_data.
 */
package com.velrelix.data.http.model

class FmZzalbeImageResponse(
        val result_code: Int,
        val result_msg: String,
        val result_data: String)
