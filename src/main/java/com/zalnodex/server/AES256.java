/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, passing ciphertext around
 * as Base64 text. Both methods derive the key from the first 32 characters of key and the IV from
 * the first 16 of vec, so decrypt needs the same pair that encrypt used; shorter strings make
 * substring throw.
 */
package com.zalnodex.server;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256 {
    public static String encrypt(String vec, String key, String value) throws Exception {
        byte[] valueBytes = value.getBytes("UTF8");
        // With 32 ASCII characters this gives 32 bytes, a 256-bit key; characters that encode to
        // several bytes change the length.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.substring(0, 32).getBytes(), "AES");
        // CBC needs a 16-byte IV, which 16 ASCII characters supply.
        IvParameterSpec initVector = new IvParameterSpec(vec.substring(0, 16).getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, initVector);
        byte[] encrypted = cipher.doFinal(valueBytes);
        // NO_WRAP keeps the Base64 output on one line.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String vec, String key, String value) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.substring(0, 32).getBytes(), "AES");
        IvParameterSpec initVector = new IvParameterSpec(vec.substring(0, 16).getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, initVector);
        // DEFAULT decoding reads the single-line output of encrypt.
        byte[] values = Base64.decode(value, Base64.DEFAULT);
        byte[] finalVal = cipher.doFinal(values);
        return new String(finalVal, "UTF8");
    }
}
