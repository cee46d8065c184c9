/*
 * Holds update details; Gson reads the snake_case JSON keys into these capitalized, mutable
 * properties.
 */
package com.velrelix.data.http.model

import com.google.gson.annotations.SerializedName

class FmUpdateInfo(
    @SerializedName("force_update")
    var ForceUpdate: Int,
    @SerializedName("package")
    var Package: String,
    @SerializedName("update_msg")
    var UpdateMsg: String
)
