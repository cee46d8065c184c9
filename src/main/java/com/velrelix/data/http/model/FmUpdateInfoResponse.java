/*
 * Holds one FmUpdateInfo under the field result_data, set at construction and replaceable through
 * the setter.
 */
package com.velrelix.data.http.model;

public final class FmUpdateInfoResponse {
	private FmUpdateInfo result_data;

	public FmUpdateInfoResponse(FmUpdateInfo resultData) {
		result_data = resultData;
	}

	public final FmUpdateInfo getResult_data() { return result_data; }
	public final void setResult_data(FmUpdateInfo resultData) { result_data = resultData; }
}
