package com.welrira.axiom;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Title:		Crypto
 * Description:	One-way encoding of user passwords: PBKDF2 over the text with a random salt, so
 *				equal passwords give different values. A password is checked with matches, which
 *				also reads values stored in the earlier unsalted SHA-256 form.
 */
public class Crypto {

    private static final int iterations = 600000;
    private static final SecureRandom random = new SecureRandom();
    private static final HexFormat hex = HexFormat.of().withUpperCase();

    /**
     * Returns the salt and the PBKDF2-HMAC-SHA256 digest of the text, in hexadecimal, as "salt:digest".
     */
    public static String encrypt(String text) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return hex.formatHex(salt) + ":" + hex.formatHex(digest(text, salt));
    }

    /**
     * Whether the text is the password that encrypt gave the stored value for.
     */
    public static boolean matches(String text, String stored) {
        if (isUnsalted(stored)) {
            return stored.equals(unsalted(text));
        }
        int colon = stored.indexOf(':');
        byte[] salt = hex.parseHex(stored.substring(0, colon));
        return MessageDigest.isEqual(hex.parseHex(stored.substring(colon + 1)), digest(text, salt));
    }

    /**
     * Whether the stored value is in the earlier form: the SHA-256 digest of the text, without salt.
     */
    public static boolean isUnsalted(String stored) {
        return stored.indexOf(':') < 0;
    }

    private static byte[] digest(String text, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Every Java runtime provides PBKDF2WithHmacSHA256.
            throw new IllegalStateException(e);
        }
    }

    private static String unsalted(String text) {
        try {
            return hex.formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
