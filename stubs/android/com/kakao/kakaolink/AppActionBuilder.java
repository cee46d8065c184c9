// Stand-in for com.kakao.kakaolink.AppActionBuilder (Kakao SDK, not served): collects the per-OS parameters of an
// app button into an Action.
package com.kakao.kakaolink;

import com.kakao.kakaolink.internal.Action;
import com.kakao.kakaolink.internal.AppActionInfo;

import java.util.ArrayList;
import java.util.List;

public class AppActionBuilder {
    public enum DEVICE_TYPE { PHONE }

    private final List<AppActionInfo> actionInfos = new ArrayList<>();

    public AppActionBuilder addActionInfo(AppActionInfo actionInfo) {
        actionInfos.add(actionInfo);
        return this;
    }

    public Action build() {
        return new Action(actionInfos);
    }
}
