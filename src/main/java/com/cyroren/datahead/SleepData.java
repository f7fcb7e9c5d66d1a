/*
 * Serializable sleep sample pairing an int type with a long timestamp, both 0 until assigned.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[用于睡眠数据]
 */
public class SleepData implements Serializable{
    private static final long serialVersionUID = 1L;
    public int sleep_type;
    public long sleep_timestamp;




}
