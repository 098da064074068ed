/*
 * Turns bytes into a fixed-width lowercase hex MD5 digest string.
 */
package com.garretix.apputil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /** MD5 of the bytes, as 32 hex digits. */
    public static String hash(byte[] data) {
        try {
            // Signum 1 makes the 16 digest bytes a positive number, and %032x pads it back with
            // leading zeros, so a digest starting with byte 00 still gives 32 digits rather than
            // 30.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
