/*
 * Response envelope whose result_data is a single integer rather than an object.
 */
package com.velrelix.data.http.model

class FmRecommendZzalbeResponse(val result_code: Int,
                                val result_msg: String,
                                val result_data: Int)
