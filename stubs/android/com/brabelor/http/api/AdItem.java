// Stand-in for the offerwall SDK's ad entry (com.brabelor.http.api.AdItem), as the ad server lists it.
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class AdItem {
    @SerializedName("AdNo")
    private int mAdNo;
    @SerializedName("ClickCode")
    private int mClickCode;
    @SerializedName("AdActionType")
    private String mAdActionType;
    @SerializedName("AgeLimit")
    private int mAgeLimit;
    @SerializedName("AlertMsg")
    private String mAlertMsg;
    @SerializedName("DetailUrl")
    private String mDetailUrl;
    @SerializedName("ThumbImg")
    private String mThumbImg;
    @SerializedName("AdSubject")
    private String mAdSubject;
    @SerializedName("AdAction")
    private String mAdAction;
    @SerializedName("Color")
    private String mColor;
    @SerializedName("FrontPoint")
    private String mFrontPoint;

    public int getAdNo() {
        return mAdNo;
    }

    public int getClickCode() {
        return mClickCode;
    }

    public String getAdActionType() {
        return mAdActionType;
    }

    public int getAgeLimit() {
        return mAgeLimit;
    }

    public String getAlertMsg() {
        return mAlertMsg;
    }

    public String getDetailUrl() {
        return mDetailUrl;
    }

    public String getThumbImg() {
        return mThumbImg;
    }

    public String getAdSubject() {
        return mAdSubject;
    }

    public String getAdAction() {
        return mAdAction;
    }

    public String getColor() {
        return mColor;
    }

    public String getFrontPoint() {
        return mFrontPoint;
    }
}
