/*
 * Encrypts with AES in ECB mode with PKCS5 padding under a fixed 16-byte key. The output length is
 * the input rounded up to the next multiple of 16, and a full block adds one more: 16 bytes in
 * give 32 out, and 20 give 32.
 */
package com.beldalin.library.bloock.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 认证数据的AES加密，密钥与写入锁的密钥相同（16个'0'）
 */
public class AESUtils {
    private static final byte[] KEY = "0000000000000000".getBytes();
    private static AESUtils mInstance;

    public static AESUtils getInstance() {
        if (mInstance == null) {
            mInstance = new AESUtils();
        }
        return mInstance;
    }

    public byte[] encryptHex(byte[] value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return cipher.doFinal(value);
    }
}
