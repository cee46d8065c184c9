// Stand-in for the offerwall SDK's banner entry (com.brabelor.http.api.BannerItem): its place in the ad list,
// its image and the page it links to.
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class BannerItem {
    @SerializedName("Seq")
    private int mSeq;
    @SerializedName("ImgUrl")
    private String mImgUrl;
    @SerializedName("LinkUrl")
    private String mLinkUrl;

    public int getSeq() {
        return mSeq;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }
}
