/*
 * Response envelope for a purchase, nesting point, purchased_point, price and msg read from
 * result_data.
 */
package com.velrelix.data.http.model

class FmPurchaseResponse(val result_code: Int,
                         val result_msg: String,
                         val result_data: FmPurchaseInfo) {
    inner class FmPurchaseInfo(val point: Int,
                               val purchased_point: Int,
                               val price: Int,
                               val msg: String)
}
