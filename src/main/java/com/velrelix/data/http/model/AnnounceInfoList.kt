/*
 * Gson model that maps the "result_data" JSON array to a list of Announcement objects.
 */
package com.velrelix.data.http.model

import com.google.gson.annotations.SerializedName
import com.velrelix.data.model.Announcement

class AnnounceInfoList(@field:SerializedName("result_data")
                       val announces: List<Announcement>)
