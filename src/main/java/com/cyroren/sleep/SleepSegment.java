package com.cyroren.sleep;

/**
 * 睡眠阶段的一段：从 startTime 到 endTime，单位与睡眠数据的时间戳相同
 */
public class SleepSegment {
    public long startTime;
    public long endTime;

    public SleepSegment(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
