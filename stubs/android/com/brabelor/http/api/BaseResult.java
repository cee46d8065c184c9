// Stand-in for the offerwall SDK's reply base (com.brabelor.http.api.BaseResult): the result flag, code,
// message and message-display flag every ad server reply carries.
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class BaseResult {
    @SerializedName("Result")
    private boolean mResult;
    @SerializedName("ResultCode")
    private int mResultCode;
    @SerializedName("ResultMsg")
    private String mResultMesg;
    @SerializedName("ResultOpen")
    private int mResultOpen;

    public boolean getResult() {
        return mResult;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public String getResultMesg() {
        return mResultMesg;
    }

    public int getResultOpen() {
        return mResultOpen;
    }
}
