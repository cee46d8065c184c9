// Stand-in for the offerwall SDK's getCheck reply (com.brabelor.http.api.ResGetCheck): the customer's uid and
// publisher index on the ad server.
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResGetCheck extends BaseResult {
    @SerializedName("Uid")
    private String mUid;
    @SerializedName("PubIdx")
    private String mPubIdx;

    public String getUid() {
        return mUid;
    }

    public String getPubIdx() {
        return mPubIdx;
    }
}
