/*
 * Serializable sleep-period setting made of a week_set int and start and end ints. The no-argument
 * constructor leaves all three at 0.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/*
* @describe:睡眠时间段设置
*/
public class PreSleepSetting implements Serializable{
    private static final long serialVersionUID = 1L;
    public int week_set;
    public int start_time;
    public int end_time;



    public PreSleepSetting() {

    }

    /**
     * Assigns the arguments without checking that start precedes end.
     */
    public PreSleepSetting(int weekset,int startime,int endtime){
        this.week_set = weekset;
        this.start_time = startime;
        this.end_time = endtime;

    }
}
