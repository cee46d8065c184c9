// Stand-in for com.kakao.kakaolink.internal.AppActionInfo (Kakao SDK, not served): the launch and store parameters
// of an app button for one OS and device type.
package com.kakao.kakaolink.internal;

import org.json.JSONException;
import org.json.JSONObject;

public class AppActionInfo {
    private final String os;
    private final String deviceType;
    private final String executeParam;
    private final String marketParam;

    public AppActionInfo(String os, String deviceType, String executeParam, String marketParam) {
        this.os = os;
        this.deviceType = deviceType;
        this.executeParam = executeParam;
        this.marketParam = marketParam;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("os", os).putOpt("devicetype", deviceType)
                .putOpt("execparam", executeParam).putOpt("marketparam", marketParam);
    }
}
