/*
 * Single static helper. Every exception is swallowed, so a null from sign marks any failure, such
 * as a malformed key.
 */
package com.pelronor.hybird.module.aliPay;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 订单签名：SHA1withRSA，私钥为 PKCS8 的 Base64；签名 Base64 后做 URL 编码，可直接放入订单串
 */
public class SignUtils {

    public static String sign(String content, String privateKey) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key);
            // The content is signed as its UTF-8 bytes.
            signature.update(content.getBytes("UTF-8"));
            // NO_WRAP keeps the Base64 on one line, and URL encoding then escapes its +, / and =
            // characters.
            return URLEncoder.encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
