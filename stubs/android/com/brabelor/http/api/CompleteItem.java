// Stand-in for the offerwall SDK's completed-ad entry (com.brabelor.http.api.CompleteItem): an ad the customer
// has already been credited for.
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class CompleteItem {
    @SerializedName("AdNo")
    private int mAdNo;
    @SerializedName("AdSubject")
    private String mAdSubject;
    @SerializedName("ThumbImg")
    private String mThumbImg;
    @SerializedName("FrontPoint")
    private String mFrontPoint;
    @SerializedName("DetailUrl")
    private String mDetailUrl;

    public int getAdNo() {
        return mAdNo;
    }

    public String getAdSubject() {
        return mAdSubject;
    }

    public String getThumbImg() {
        return mThumbImg;
    }

    public String getFrontPoint() {
        return mFrontPoint;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }
}
