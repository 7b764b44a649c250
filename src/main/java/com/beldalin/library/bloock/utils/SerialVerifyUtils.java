/*
 * XOR checksum: seed 0 with data {0x0F, 0x03} gives 0x0C; empty data returns the seed.
 */
package com.beldalin.library.bloock.utils;

public class SerialVerifyUtils {

    /**
     * 异或校验：从初始值 seed 开始与每个字节异或
     */
    public static byte getXORValue(byte seed, byte[] data) {
        byte value = seed;
        for (byte b : data) {
            value ^= b;
        }
        return value;
    }
}
