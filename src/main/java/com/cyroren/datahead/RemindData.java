/*
 * Serializable reminder record with index, repeat, type, time, context and a setok status. The
 * five-argument constructor fills every field except remind_setok.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[提醒相关设置数据结构]
 */
public class RemindData  implements Serializable{
    private static final long serialVersionUID = 1L;
    public int remind_index;
    public int remind_repeat;
    public int remind_type;
    public int remind_time;
    public String remind_context;
    public int remind_setok;

    public RemindData() {
    }

    /**
     * Does not touch remind_setok, which stays 0 unless assigned afterwards, while a null context
     * is stored as given.
     */
    public RemindData(int index,int repeat,int type,int time,String context) {
        this.remind_index       = index;
        this.remind_repeat      = repeat;
        this.remind_type        = type;
        this.remind_time        = time;
        this.remind_context     = context;
    }
}
