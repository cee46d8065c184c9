// Stand-in for the offerwall SDK's setPoint reply (com.brabelor.http.api.ResSetPoint): the customer's points
// after the withdrawal.
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResSetPoint extends BaseResult {
    @SerializedName("Point")
    private int mPoint;

    public int getPoint() {
        return mPoint;
    }
}
