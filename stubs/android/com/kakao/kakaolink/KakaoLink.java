// Stand-in for com.kakao.kakaolink.KakaoLink (Kakao SDK, not served): reads the app key from the manifest's
// com.kakao.sdk.AppKey meta-data and hands a built message to KakaoTalk when an app on the device takes the
// kakaolink:// address; with no such app it sends nothing.
package com.kakao.kakaolink;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.kakao.util.KakaoParameterException;

public class KakaoLink {
    private final String appKey;

    private KakaoLink(String appKey) {
        this.appKey = appKey;
    }

    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        String appKey = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appKey = metaData == null ? null : metaData.getString("com.kakao.sdk.AppKey");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (appKey == null || appKey.isEmpty()) {
            throw new KakaoParameterException("com.kakao.sdk.AppKey is missing from the manifest");
        }
        return new KakaoLink(appKey);
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder(appKey);
    }

    public void sendMessage(KakaoTalkLinkMessageBuilder builder, Context context) throws KakaoParameterException {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(builder.build()));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
