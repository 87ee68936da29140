/*
 * Small string helpers that build a hex MD5 digest of text and repeat a string a given number of
 * times.
 */
package com.pribevel.wechatrestore.utils;

import java.security.MessageDigest;

public class TextUtil {

    public static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Each digest byte becomes two lowercase hex digits, so 16 bytes give 32 characters;
            // the 0xff mask turns a negative byte such as -1 into 255, printed as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * A count of zero or less leaves the loop unrun and returns "".
     */
    public static String repeat(String text, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(text);
        }
        return sb.toString();
    }
}
