/*
 * Response envelope whose result_data holds a list of FmHistoryInfo records.
 */
package com.velrelix.data.http.model

class FmHistoryResponse(val result_code: Int,
                        val result_msg: String,
                        val result_data: List<FmHistoryInfo>)
