package com.cyroren.datahead;

import java.io.Serializable;

/**
 * @describe:[运动目标数据]
 */
public class SportGoalData     implements Serializable{
    private static final long serialVersionUID = 1L;
    public int Goal_steps; /** step of goal  */
    public int Goal_dis  ; /** dist of goal */
    public int Goal_cal  ; /** calories of goal */

    public SportGoalData() {
    }

    /**
     * Arguments are steps, distance, calories; all are int, so a fractional distance must be
     * converted first.
     */
    public SportGoalData(int steps, int dist, int cal) {
        this.Goal_steps = steps;
        this.Goal_dis   = dist;
        this.Goal_cal   = cal;
    }
}
