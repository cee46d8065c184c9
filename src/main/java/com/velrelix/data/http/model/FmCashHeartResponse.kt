/*
 * Response envelope with a result code and message, nesting point and cash values under
 * result_data.
 */
package com.velrelix.data.http.model

class FmCashHeartResponse(val result_code: Int,
                          val result_msg: String,
                          val result_data: FmCashHeartInfo) {
    inner class FmCashHeartInfo(val point: Int
                                ,val cash: Int)
}
