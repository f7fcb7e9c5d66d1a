/*
 * Serializable rest-reminder period holding week_set, cycle, start, end and sensitivity, all as
 * ints defaulting to 0.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 * @describe:[休息提醒时间段设置]
 */

public class Sedentariness implements Serializable {

    private static final long serialVersionUID = 1L;
    public int week_set;
    public int time_cycle;
    public int start_time;
    public int end_time;
    public int sensitivity;

    public Sedentariness() {

    }

    /**
     * time_cycle arrives as a byte and widens to int, so a caller passing an int must cast, and
     * for example (byte)200 is stored as -56.
     */
    public Sedentariness(int week_set, byte time_cycle, int start_time, int end_time, int sensitivity) {
        this.week_set = week_set;
        this.time_cycle = time_cycle;
        this.start_time = start_time;
        this.end_time = end_time;
        this.sensitivity = sensitivity;
    }
}
