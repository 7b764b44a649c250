/*
 * Big-endian encoding: 258 becomes {0, 0, 1, 2}.
 */
package com.beldalin.library.bloock.utils;

public class DataConversionUtils {

    /**
     * int 转为4个字节，高位在前
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
