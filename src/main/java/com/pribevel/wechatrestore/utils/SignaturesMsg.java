/*
 * Hashes all given signatures with MD5, fed in array order, and returns the digest as 32 uppercase
 * hex digits. An empty array hashes no bytes, and a missing MD5 provider gives an empty string.
 */
package com.pribevel.wechatrestore.utils;

import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignaturesMsg {

    public static String signatureMD5(Signature[] signatures) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (Signature s : signatures) {
                digest.update(s.toByteArray());
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
