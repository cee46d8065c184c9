// Stand-in for com.kakao.util.KakaoParameterException (Kakao SDK, not served): a KakaoLink call with a missing or
// wrong parameter.
package com.kakao.util;

public class KakaoParameterException extends Exception {
    public KakaoParameterException(String message) {
        super(message);
    }
}
