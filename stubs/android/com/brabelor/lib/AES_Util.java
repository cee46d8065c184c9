// Stand-in for the offerwall SDK's AES_Util: the ids it sends to the ad server are AES-encrypted and Base64
// encoded. The key comes from the system property brabelor.aes.key (hashed to 128 bits).
package com.brabelor.lib;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES_Util {
    public static String encrypt(String text) throws Exception {
        return encrypt(text, false);
    }

    /** urlSafe: the Base64 form that can stand in a URL or header unescaped. */
    public static String encrypt(String text, boolean urlSafe) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(System.getProperty("brabelor.aes.key", "brabelor").getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
        byte[] out = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(out, urlSafe ? Base64.NO_WRAP | Base64.URL_SAFE : Base64.NO_WRAP);
    }
}
