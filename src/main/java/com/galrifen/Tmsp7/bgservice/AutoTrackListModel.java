/*
 * Holds one tracked position report for a device or vehicle as a serializable bean: phone number,
 * coordinates, timestamps, address, relay and device identifiers, event and location ids, and
 * numeric readings for speed, mileage, engine, GPS fix, heading and voltage. Every field is set
 * and read only through its own getter and setter, with no checks or conversions. toString renders
 * all fields as one JSON-style object.
 */
package com.galrifen.Tmsp7.bgservice;

import java.io.Serializable;

public class AutoTrackListModel implements Serializable {
    /**
     * Kept at 1 so that instances already serialized still deserialize; changing it makes Java
     * serialization reject them. toString also writes it out as the first key.
     */
    private static final long serialVersionUID = 1;
    /**
     * Coordinates, dates and times are stored as unparsed strings, so no format or range check
     * happens in this class.
     */
    private String PHONE_NO;
    private String LATITUDE;
    private String LONGITUDE;
    private String GPS_DATE;
    private String RELAY_TIME;
    public String getPHONE_NO() {
        return PHONE_NO;
    }

    public void setPHONE_NO(String PHONE_NO) {
        this.PHONE_NO = PHONE_NO;
    }

    public String getLATITUDE() {
        return LATITUDE;
    }

    public void setLATITUDE(String LATITUDE) {
        this.LATITUDE = LATITUDE;
    }

    public String getLONGITUDE() {
        return LONGITUDE;
    }

    public void setLONGITUDE(String LONGITUDE) {
        this.LONGITUDE = LONGITUDE;
    }

    public String getGPS_DATE() {
        return GPS_DATE;
    }

    public void setGPS_DATE(String GPS_DATE) {
        this.GPS_DATE = GPS_DATE;
    }
    public String getADDRESS() {
        return ADDRESS;
    }

    public void setADDRESS(String ADDRESS) {
        this.ADDRESS = ADDRESS;
    }

    private String ADDRESS;

    public double getVEHICLE_SPEED() {
        return VEHICLE_SPEED;
    }

    public void setVEHICLE_SPEED(double VEHICLE_SPEED) {
        this.VEHICLE_SPEED = VEHICLE_SPEED;
    }

    public double getVEHICLE_MILE() {
        return VEHICLE_MILE;
    }

    public void setVEHICLE_MILE(double VEHICLE_MILE) {
        this.VEHICLE_MILE = VEHICLE_MILE;
    }


    public int getVEHICLE_ENGINE() {
        return VEHICLE_ENGINE;
    }

    public void setVEHICLE_ENGINE(int VEHICLE_ENGINE) {
        this.VEHICLE_ENGINE = VEHICLE_ENGINE;
    }

    public int getIS_GPS_POSITION() {
        return IS_GPS_POSITION;
    }

    public void setIS_GPS_POSITION(int IS_GPS_POSITION) {
        this.IS_GPS_POSITION = IS_GPS_POSITION;
    }

    private double VEHICLE_SPEED;//车速
    private double VEHICLE_MILE;//公里
    /**
     * These int fields, like the two doubles above, default to 0 when never set, so an unset value
     * cannot be told apart from a real 0.
     */
    private int VEHICLE_ENGINE;
    private int IS_GPS_POSITION;
    private int HDG;

    public int getHDG() {
        return HDG;
    }

    public void setHDG(int HDG) {
        this.HDG = HDG;
    }
    /**
     * There is no separate battery field: this setter writes VOLTAGE, so the battery level and the
     * voltage are one value, and toString emits it under the key "VOLTAGE".
     */
    public void setBETTERY_LEVEL(int VOLTAGE) {
        this.VOLTAGE = VOLTAGE;
    }


    public int getBETTERY_LEVEL() {
        return VOLTAGE;
    }

    public void setRELAY_SPGID(String RELAY_SPGID) {
        this.RELAY_SPGID = RELAY_SPGID;
    }
    public String getRELAY_SPGID() {
        return RELAY_SPGID;
    }
    public void setDEVICE_MODEL(String DEVICE_MODEL) {
        this.DEVICE_MODEL = DEVICE_MODEL;
    }
    public String getDEVICE_MODEL() {
        return DEVICE_MODEL;
    }
    private String RELAY_SPGID;
    private String DEVICE_MODEL;
    /**
     * Reached only through the BETTERY_LEVEL getter and setter.
     */
    private int VOLTAGE;

    @Override
    public String toString() {
        // Built by plain concatenation in a fixed key order, with field values inserted exactly as
        // they are held.
        String s = "{";
        s += "\"serialVersionUID\":" + serialVersionUID;
        // These string fields are always wrapped in quotes, so a null PHONE_NO comes out as
        // "PHONE_NO":"null" rather than as a bare null.
        s += ",\"PHONE_NO\":\"" + PHONE_NO + "\"";
        s += ",\"LATITUDE\":\"" + LATITUDE + "\"";
        s += ",\"LONGITUDE\":\"" + LONGITUDE + "\"";
        s += ",\"GPS_DATE\":\"" + GPS_DATE + "\"";
        s += ",\"RELAY_TIME\":\"" + RELAY_TIME + "\"";
        s += ",\"RELAY_SPGID\":\"" + RELAY_SPGID + "\"";
        s += ",\"DEVICE_MODEL\":\"" + DEVICE_MODEL + "\"";
        s += ",\"ADDRESS\":\"" + ADDRESS + "\"";
        // Numeric fields are written unquoted using Java's default formatting, so a speed set to
        // 60 appears as 60.0 and an unset engine value as 0.
        s += ",\"VEHICLE_SPEED\":" + VEHICLE_SPEED;
        s += ",\"VEHICLE_MILE\":" + VEHICLE_MILE;
        s += ",\"VEHICLE_ENGINE\":" + VEHICLE_ENGINE;
        s += ",\"IS_GPS_POSITION\":" + IS_GPS_POSITION;
        s += ",\"VOLTAGE\":" + VOLTAGE;
        s += ",\"HDG\":" + HDG;
        // Unlike the earlier strings, these three write a bare null when unset; for example,
        // EVENT_TYPE null gives "EVENT_TYPE":null, and "A" gives "EVENT_TYPE":"A".
        s += ",\"EVENT_TYPE\":" + (EVENT_TYPE == null ? null : "\"" + EVENT_TYPE + "\"");
        s += ",\"LOCATION_GID\":" + (LOCATION_GID == null ? null : "\"" + LOCATION_GID + "\"");
        s += ",\"ELECTRONIC_TIME\":" + (ELECTRONIC_TIME == null ? null : "\"" + ELECTRONIC_TIME + "\"");
        s += "}";

        return s;

    }

    public String getRELAY_TIME() {
        return RELAY_TIME;
    }

    public void setRELAY_TIME(String RELAY_TIME) {
        this.RELAY_TIME = RELAY_TIME;
    }

    private String EVENT_TYPE;
    private String LOCATION_GID;
    private String ELECTRONIC_TIME;



    public String getEVENT_TYPE() {
        return EVENT_TYPE;
    }

    public void setEVENT_TYPE(String EVENT_TYPE) {
        this.EVENT_TYPE = EVENT_TYPE;
    }

    public String getLOCATION_GID() {
        return LOCATION_GID;
    }

    public void setLOCATION_GID(String LOCATION_GID) {
        this.LOCATION_GID = LOCATION_GID;
    }

    public String getELECTRONIC_TIME() {
        return ELECTRONIC_TIME;
    }

    public void setELECTRONIC_TIME(String ELECTRONIC_TIME) {
        this.ELECTRONIC_TIME = ELECTRONIC_TIME;
    }

    /**
     * Static accessor that always returns the constant 1.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

}
