/*
 * Result record of one lock operation, handed to BloockListener.onBloockSuccess. Only the MAC is
 * set at construction and the rest come through setters. No getters exist, so toString is the only
 * way these values are read back.
 */
package com.beldalin.library.bloock.model;

/**
 * 一次蓝牙锁操作的结果
 */
public class BloockModel {
    private String mac;
    private int rssi;
    private int countLock;//锁的操作次数
    private int stateLock;//1：锁车，2：开锁
    private String versionLock;
    private String versionApp;
    private String time;

    public BloockModel(String mac) {
        this.mac = mac;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setCountLock(int countLock) {
        this.countLock = countLock;
    }

    public void setStateLock(int stateLock) {
        this.stateLock = stateLock;
    }

    public void setVersionLock(String versionLock) {
        this.versionLock = versionLock;
    }

    public void setVersionApp(String versionApp) {
        this.versionApp = versionApp;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Int fields that were never set print as 0, and unset strings print as null.
     */
    @Override
    public String toString() {
        return "BloockModel{mac=" + mac + ", rssi=" + rssi + ", countLock=" + countLock + ", stateLock=" + stateLock
                + ", versionLock=" + versionLock + ", versionApp=" + versionApp + ", time=" + time + "}";
    }
}
