/*
 * Serializable record of one GPS fix: sid, timestamp, float latitude and longitude, and int type
 * and status codes.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[GPS数据变量]
 */
public class GpsData implements Serializable{
    private static final long serialVersionUID = 1L;
    public int sid;
    public long gps_time_stamp;
    public float gps_lat;
    public float gps_lon;
    public int gps_type;
    public int gps_status;

    public GpsData() {

    }

    /**
     * Leaves sid at 0, so every object from this constructor shares that id until sid is assigned
     * directly.
     */
    public GpsData(long timestamp, float lat,float lon, int type, int status) {
        this.gps_time_stamp = timestamp;
        this.gps_lat        = lat;
        this.gps_lon        = lon;
        this.gps_type       = type;
        this.gps_status     = status;

    }

    /**
     * Sets all six fields, including sid.
     */
    public GpsData(int id,long timestamp, float lat,float lon, int type, int status) {
        this.sid            = id;
        this.gps_time_stamp = timestamp;
        this.gps_lat        = lat;
        this.gps_lon        = lon;
        this.gps_type       = type;
        this.gps_status     = status;

    }

}
