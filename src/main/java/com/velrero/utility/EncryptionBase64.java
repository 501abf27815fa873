package com.velrero.utility;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Masks a text with a key (byte-wise XOR) and keeps it as Base64. Input that cannot be decoded
 * decrypts to an empty string.
 */
public class EncryptionBase64 {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public String encrypt(String key, String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(xor(key, text.getBytes(UTF8)), Base64.NO_WRAP);
    }

    public String decrypt(String key, String text) {
        try {
            return new String(xor(key, Base64.decode(text, Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            TLog.e(this, "decrypt error " + e.getMessage());
            return "";
        }
    }

    private static byte[] xor(String key, byte[] data) {
        byte[] keyBytes = key.getBytes(UTF8);
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
        return result;
    }
}
