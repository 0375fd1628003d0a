/*
 * Derives a DES key once from the supplied bytes and reuses it for every call. encrypt turns a
 * string into UTF-8 bytes, encrypts them and Base64-encodes the result, and decrypt reverses those
 * steps.
 */
package com.melrolin.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypts and decrypts strings with DES using the given key bytes; encrypted values are Base64 encoded.
 * Both directions return null on failure.
 */
public class SimplerCrypto {
    private SecretKey key;

    /**
     * DESKeySpec uses the first eight bytes of the secret and throws when fewer are given; any
     * failure here leaves key null, so every later cipher init throws and both methods return
     * null.
     */
    public SimplerCrypto(byte[] secret) {
        try {
            DESKeySpec dks = new DESKeySpec(secret);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            key = skf.generateSecret(dks);
        } catch (Exception ignored) { }
    }

    public String decrypt(String string) {
        byte[] code = Base64.decode(string, Base64.DEFAULT);
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(code), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public String encrypt(String string) {
        byte[] stringBytes;
        try {
            stringBytes = string.getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] raw = cipher.doFinal(stringBytes);
            return Base64.encodeToString(raw, Base64.DEFAULT);
        } catch (Exception ignored) { }
        return null;
    }
}
