/*
 * Stand-in for the common layer's com.tds.common.net.util.HttpUtil: the request signature,
 * md5(timestamp + key) followed by ",timestamp".
 */
package com.tds.common.net.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HttpUtil {
    public static String getLcSign(String key) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((timestamp + key).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)) + "," + timestamp;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
