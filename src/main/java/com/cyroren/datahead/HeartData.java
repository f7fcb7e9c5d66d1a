/*
 * Serializable heart sample with timestamp, rate, pressure, temperature, sugar and prv. There is
 * no constructor, so each field starts at zero until assigned.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[心跳数据]
 */
public class HeartData  implements Serializable{
    private static final long serialVersionUID = 1L;
    public long heart_timestamp;
    public int heartrate;
    public float bpressure;
    public float btemperature;
    public float bsugar;
    public int prv;
}
