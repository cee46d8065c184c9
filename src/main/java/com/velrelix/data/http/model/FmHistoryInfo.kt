/*
 * One history record; the property names double as the JSON keys that Gson reads.
 */
package com.velrelix.data.http.model

class FmHistoryInfo(val type: Int,
                    val state: Int,
                    val date: String,
                    val value: Int,
                    val value_total: Int)
