/*
 * Hashes the seed with SHA-256, keeps the first 16 bytes as an AES-128 key, and encrypts the UTF-8
 * text with ECB and PKCS5 padding. The ciphertext is then rendered as hex. A null seed or text
 * throws, and cipher errors propagate as Exception.
 */
package com.tm.mms.TeleMessageClientApp.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of a text under a key derived from a seed (first 16 bytes of SHA-256(seed)).
 * The result is deterministic upper-case hex, so an encrypted text can be compared with a
 * stored encrypted value.
 */
public class SimpleCrypto {

    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Padding always adds at least one byte up to a multiple of 16. Example: 5 text bytes give
        // 16 cipher bytes (32 hex characters), and 16 text bytes give 32 cipher bytes (64 hex
        // characters).
        return toHex(cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Writes two upper-case digits per byte; for example, byte -1 becomes "FF". The & 0xf
            // drops the sign bits that the shift of a negative byte brings in.
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                    .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
        }
        return sb.toString();
    }
}
