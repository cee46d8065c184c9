/*
 * Response whose result_data is read as a single string, not an object.
 */
package com.velrelix.data.http.model

class FmOnlineResponse(val result_data: String)
