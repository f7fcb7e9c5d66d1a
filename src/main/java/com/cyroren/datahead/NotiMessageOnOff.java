/*
 * Serializable set of twelve independent on/off flags for notifications and automatic behaviours.
 * All of them start false until assigned.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[通知消息开关状态]
 */
public class NotiMessageOnOff  implements Serializable{
    private static final long serialVersionUID = 1L;
    public boolean sms;
    public boolean email;
    public boolean miss_call;
    public boolean incoming;
    public boolean soc;
    public boolean calen;
    public boolean anti_lost;
    public boolean auto_clear_sport;
    public boolean powersave;
    public  boolean heart_range_alert;
    public boolean heart_auto_upload;
    public boolean sport_auto_upload;
}
