/*
 * Serializable holder for seven int device settings, all defaulting to 0, with no range checks or
 * methods.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[底层基本设置结构]
 */
public class BaseSettingMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    public int light_time;
    public int hreart_si;
    public int length_uint;
    public int tem_uint;
    public int time_format;
    public int screen_dir;
    public int gps_si;
}
