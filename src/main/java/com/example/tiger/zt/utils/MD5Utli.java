/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits, or null if hashing
 * fails.
 */
package com.example.tiger.zt.utils;

import java.security.MessageDigest;

public class MD5Utli {

    /**
     * @return 字符串 UTF-8 字节的 MD5，十六进制小写
     */
    public static String getMD5String(String content) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as ff; %02x pads 0x0a
                // to 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Throwable t) {
            // Any failure, including a null content, ends here and returns null.
            return null;
        }
    }
}
