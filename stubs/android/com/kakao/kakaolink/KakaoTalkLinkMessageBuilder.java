// Stand-in for com.kakao.kakaolink.KakaoTalkLinkMessageBuilder (Kakao SDK, not served): gathers the text, image and
// app button of a KakaoTalk message and builds the kakaolink:// address that carries it.
package com.kakao.kakaolink;

import android.net.Uri;

import com.kakao.kakaolink.internal.Action;
import com.kakao.util.KakaoParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoTalkLinkMessageBuilder {
    private final String appKey;
    private final JSONArray objects = new JSONArray();

    KakaoTalkLinkMessageBuilder(String appKey) {
        this.appKey = appKey;
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        return add("label", "text", text);
    }

    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) throws KakaoParameterException {
        return add("image", "src", src, "width", width, "height", height);
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String text, Action appAction) throws KakaoParameterException {
        try {
            return add("button", "text", text, "action", appAction.toJson());
        } catch (JSONException e) {
            throw new KakaoParameterException(e.getMessage());
        }
    }

    public String build() throws KakaoParameterException {
        if (objects.length() == 0) {
            throw new KakaoParameterException("the message has no text, image or button");
        }
        return new Uri.Builder().scheme("kakaolink").authority("send").appendQueryParameter("appkey", appKey)
                .appendQueryParameter("objs", objects.toString()).build().toString();
    }

    private KakaoTalkLinkMessageBuilder add(String type, Object... namesAndValues) throws KakaoParameterException {
        try {
            JSONObject object = new JSONObject().put("objtype", type);
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            objects.put(object);
            return this;
        } catch (JSONException e) {
            throw new KakaoParameterException(e.getMessage());
        }
    }
}
