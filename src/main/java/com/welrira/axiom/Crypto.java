package com.welrira.axiom;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Title:		Crypto
 * Description:	One-way encoding of user passwords. The same text always gives the same value, so a
 *				password is checked by encoding the typed text and comparing it with the stored one.
 */
public class Crypto {

    /**
     * Returns the SHA-256 digest of the text as 64 upper-case hexadecimal characters.
     */
    public static String encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime provides SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
