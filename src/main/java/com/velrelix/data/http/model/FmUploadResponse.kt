/*
 * Holds an upload result; the result_data JSON key is read into the file_url property.
 */
package com.velrelix.data.http.model

import com.google.gson.annotations.SerializedName

class FmUploadResponse(
    val result_code: Int,
    val result_msg: String,
    @SerializedName("result_data")
    val file_url: String)
