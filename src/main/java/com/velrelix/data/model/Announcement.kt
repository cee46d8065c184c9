/*
 * Gson maps the JSON keys id, title, desc and date onto these properties; count has no annotation
 * and stays mutable.
 */
package com.velrelix.data.model

import com.google.gson.annotations.SerializedName

class Announcement(
        @SerializedName("id") val noticeId: Int,
        @SerializedName("title") val title: String = "",
        @SerializedName("desc") val desc: String = "",
        @SerializedName("date") val date: String = "",
        var count: Int = 0
)
