/*
 * Response envelope for point results. In the nested object, point is non-null, while bonus, cash,
 * gift_cash and gift_point are nullable and may be absent from the JSON.
 */
package com.velrelix.data.http.model

class FmPointResponse(val result_code: Int,
                      val result_msg: String,
                      val result_data: FmPointResult) {
    inner class FmPointResult(val point: Int,
                              val bonus: Int?,
                              val cash: Int?,
                              val gift_cash: Int?,
                              val gift_point: Int?)
}
