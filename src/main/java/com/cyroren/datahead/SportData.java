/*
 * Serializable sport sample holding steps, calories, distance, type and timestamp, all zero until
 * assigned.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[运动信息]
 */
public class SportData    implements Serializable{
    private static final long serialVersionUID = 1L;
    public int steps;   /** 步数*/
    public int cal;     /** 卡路里*/
    public float dis;   /** 距离*/
    public int   sport_type; /** 运动类型*/
    public long sport_timestamp; /** 运动的时实戳*/
}
