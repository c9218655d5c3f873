/*
 * Stand-in for the game SDK host (not served by any registry; see README): signs a request with
 * HMAC-SHA256 over its method, URL and body.
 */
package com.netease.ntunisdk.base.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {

    private Crypto() {
    }

    public static String getSignSrc(String method, String url, String body) {
        return method.toUpperCase() + url + (body == null ? "" : body);
    }

    /**
     * @return the signature as lowercase hex
     */
    public static String hmacSHA256Signature(String key, String signSrc) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(signSrc.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
