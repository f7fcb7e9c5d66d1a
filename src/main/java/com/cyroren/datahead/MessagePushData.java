/*
 * Serializable push message with title, body and long time. The no-argument constructor leaves the
 * strings null and the time 0.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[消息推送数据内容]
 */
public class MessagePushData implements Serializable{
    private static final long serialVersionUID = 1L;
    public String push_title;
    public String push_message;
    public long push_time;

    public MessagePushData() {

    }

    /**
     * Stores the arguments as given, so null titles or messages pass through unchanged.
     */
    public MessagePushData(String push_title, String push_message, long push_time){
        this.push_title   = push_title;
        this.push_message = push_message;
        this.push_time    = push_time;

    }
}
