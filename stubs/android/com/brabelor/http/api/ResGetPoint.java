// Stand-in for the offerwall SDK's getPoint reply (com.brabelor.http.api.ResGetPoint): the customer's points.
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResGetPoint extends BaseResult {
    @SerializedName("Point")
    private int mPoint;

    public int getPoint() {
        return mPoint;
    }
}
