/*
 * Mutable longitude and latitude pair; both stay 0.0 until set.
 */
package com.beldalin.library.bloockbusiness.model;

/**
 * 当前位置，上报操作记录时使用
 */
public class LocationModel {
    private double lon;
    private double lat;

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }
}
