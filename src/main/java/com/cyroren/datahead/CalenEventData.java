/*
 * Serializable calendar reminder made of an index, a long time and text content. The no-argument
 * constructor leaves these as 0, 0 and null.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[日历提醒数据]
 */
public class CalenEventData implements Serializable{
    private static final long serialVersionUID = 1L;
    public int calenevent_index;
    public long calenevent_time;
    public String calenevent_context;

    public CalenEventData() {

    }

    /**
     * Copies all three arguments directly, without checks, so a null context stays null.
     */
    public CalenEventData(int index,long time,String context){
        this.calenevent_index = index;
        this.calenevent_time = time;
        this.calenevent_context = context;

    }
}
