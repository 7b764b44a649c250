/*
 * Byte helpers for lock packets: big-endian two-byte values, nibble splitting, parsing the hex
 * checksum text and joining packet payloads.
 */
package com.beldalin.library.bloock.utils;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class BloockUtils {

    /**
     * 两个字节（高位在前）转为无符号整数
     */
    public static int bytesOfTwoToInt(byte[] bytes) {
        // Masking with 0xFF keeps the bytes unsigned: {0x01, 0xFF} gives 256 + 255 = 511.
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /**
     * 一个字节拆成高、低两个半字节
     */
    public static int[] byteToBytes(byte b) {
        return new int[]{(b >> 4) & 0x0F, b & 0x0F};
    }

    /**
     * 指令末尾的两位十六进制字符（校验位）转为字节
     */
    public static byte getXORFormBytes(byte[] hex) {
        // The ASCII text "1A" parses to 26; text that isn't hex throws NumberFormatException.
        return (byte) Integer.parseInt(new String(hex), 16);
    }

    /**
     * 按顺序合并各包的16个数据字节
     */
    public static byte[] combineBytesOfPackage(List<byte[]> packages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : packages) {
            // Each package needs at least 16 bytes, and only the first 16 of each are kept.
            out.write(p, 0, 16);
        }
        return out.toByteArray();
    }
}
