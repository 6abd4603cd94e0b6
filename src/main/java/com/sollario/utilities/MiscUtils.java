/*
 * Holds one helper, which turns bytes into their SHA-1 digest written as hex.
 */
package com.sollario.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Odd helpers.
 */
public class MiscUtils {

    /**
     * SHA-1 of the bytes as 40 lower-case hex digits.
     */
    public static String toSHA1(byte[] bytes) {
        try {
            // The digest is 20 bytes, hence 40 hex digits.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask turns the signed byte into 0..255, so byte -1 gives "ff", and %02x pads
                // 10 to "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
