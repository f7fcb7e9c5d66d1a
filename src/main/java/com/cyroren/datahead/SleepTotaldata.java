/*
 * Serializable sleep summary holding start and end timestamps, a type and the light, deep and
 * awake counts. The five-argument constructor sets everything except time_stamp_end.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 * @describe:[用于睡眠类型统计任务]
 */
public class SleepTotaldata implements Serializable {
    private static final long serialVersionUID = 1L;
    public long time_stamp;
    public int lightsleep;
    public int deepsleep;
    public int awake;
    public long time_stamp_end;
    public int type;

    public SleepTotaldata() {

    }

    /**
     * time_stamp_end is not among the arguments and stays 0 after this constructor.
     */
    public SleepTotaldata(long timestamp, int type, int lightsleep, int deepsleep, int awake){
        this.time_stamp = timestamp ;
        this.type       = type;
        this.lightsleep = lightsleep;
        this.deepsleep  = deepsleep;
        this.awake      = awake;

    }

    /**
     * Returns the fixed text " time_stamp:" whatever the field values are.
     */
    @Override
    public String toString() {
        return " time_stamp:";
    }
}
