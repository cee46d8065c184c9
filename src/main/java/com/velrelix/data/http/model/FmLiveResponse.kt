/*
 * Maps the "result_data" JSON array to a list of FmUserInfo entries.
 */
package com.velrelix.data.http.model

import com.google.gson.annotations.SerializedName

class FmLiveResponse(@field:SerializedName("result_data")
                     val list: List<FmUserInfo>)
