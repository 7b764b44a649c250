/*
 * One packet of a split write: its data bytes plus the length of the whole command it belongs to,
 * not of this packet.
 */
package com.beldalin.library.bloock.model;

/**
 * 分包写入的一包：16个字节的数据和整条指令的长度
 */
public class BleWriteModel {
    private byte[] data;
    private int length;

    public BleWriteModel(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
