// Stand-in for com.kakao.kakaolink.internal.Action (Kakao SDK, not served): what a message button opens, here an
// app action with its per-OS parameters.
package com.kakao.kakaolink.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Action {
    private final List<AppActionInfo> actionInfos;

    public Action(List<AppActionInfo> actionInfos) {
        this.actionInfos = actionInfos;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray infos = new JSONArray();
        for (AppActionInfo info : actionInfos) {
            infos.put(info.toJson());
        }
        return new JSONObject().put("type", "app").put("actioninfo", infos);
    }
}
