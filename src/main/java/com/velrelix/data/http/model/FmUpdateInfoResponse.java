package com.velrelix.data.http.model;

/**
 * Holds a single FmUpdateInfo, which may be null; nothing here checks it.
 */
public final class FmUpdateInfoResponse {
	private FmUpdateInfo result_data;

	public FmUpdateInfoResponse(FmUpdateInfo fminf) {
		result_data = fminf;
	}

	public final FmUpdateInfo getResult_data() { return result_data; }
	public final void setResult_data(FmUpdateInfo fminf) { result_data = fminf; }
}
