/*
 * Hashes a string with MD5 and returns the digest as 32 lowercase hex characters, or an empty
 * string if MD5 is unavailable.
 */
package com.beldalin.library.bloockbusiness.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    public static String str2MD5(String key) {
        String cacheKey = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset.
            messageDigest.update(key.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < digest.length; i++) {
                int tmpInt = digest[i] & 0xFF;
                // Pads bytes below 16 so each byte gives two digits; for example, 0x0a becomes
                // "0a" rather than "a".
                if (tmpInt < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(tmpInt));
            }
            cacheKey = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return cacheKey;
    }

}
