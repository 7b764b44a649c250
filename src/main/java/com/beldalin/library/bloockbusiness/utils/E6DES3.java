/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using the key and IV held
 * in the class constants, and carries the ciphertext as Base64 text. Each call builds its own
 * Cipher, so calls share no cipher state.
 */
package com.beldalin.library.bloockbusiness.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class E6DES3 {

    private final static String PASSWORD_CRYPT_KEY = "";
    private final static String IV = "";

    public static String encrypt(String message) throws Exception {
        final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        final DESKeySpec keySpec = new DESKeySpec(PASSWORD_CRYPT_KEY.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretkey = keyFactory.generateSecret(keySpec);
        IvParameterSpec iv = new IvParameterSpec(IV.getBytes("UTF-8"));

        cipher.init(Cipher.ENCRYPT_MODE, secretkey, iv);

        byte[] bytesEncrypted = cipher.doFinal(message.getBytes("UTF-8"));

        // Base64.DEFAULT wraps long output with line breaks and ends it with a newline.
        return Base64.encodeToString(bytesEncrypted, Base64.DEFAULT);
    }

    public static String encryptParams(String message) throws Exception {
        // Standard Base64 may contain '+', which a URL query decodes as a space, so it is
        // percent-encoded; other characters such as '/', '=' and the line breaks are left
        // unchanged.
        return encrypt(message).replace("+", "%2B");
    }

    public static String decrypt(String encryptedMessage) throws Exception {
        // DEFAULT decoding skips the line breaks encrypt adds, so its output decodes directly.
        byte[] bytesEncrypted = Base64.decode(encryptedMessage, Base64.DEFAULT);
        final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        final DESKeySpec keySpec = new DESKeySpec(PASSWORD_CRYPT_KEY.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretkey = keyFactory.generateSecret(keySpec);
        IvParameterSpec iv = new IvParameterSpec(IV.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, secretkey, iv);

        byte[] bytesDecrypted = cipher.doFinal(bytesEncrypted);

        return new String(bytesDecrypted);

    }
}
