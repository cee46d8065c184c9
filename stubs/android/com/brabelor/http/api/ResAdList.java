// Stand-in for the offerwall SDK's ad list reply (com.brabelor.http.api): the customer's saved points, the
// point name, the enquiry page, and the ads, banners and completed ads the list screen shows.
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ResAdList extends BaseResult {
    @SerializedName("SavePoint")
    private int mSavePoint;
    @SerializedName("PointName")
    private String mPointName;
    @SerializedName("CsUrl")
    private String mCsUrl;
    @SerializedName("AdList")
    private List<AdItem> mAdList = new ArrayList<>();
    @SerializedName("BannerList")
    private List<BannerItem> mBannerList = new ArrayList<>();
    @SerializedName("CompleteList")
    private List<CompleteItem> mCompleteList = new ArrayList<>();

    public int getSavePoint() {
        return mSavePoint;
    }

    public String getPointName() {
        return mPointName;
    }

    public String getCsUrl() {
        return mCsUrl;
    }

    public List<AdItem> getAdList() {
        return mAdList;
    }

    public List<BannerItem> getBannerList() {
        return mBannerList;
    }

    public List<CompleteItem> getCompleteList() {
        return mCompleteList;
    }
}
