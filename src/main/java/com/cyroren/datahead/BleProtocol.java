/*
 * Defines the one-byte command codes and string identifiers that Bluetooth code compares against,
 * as public static final constants with no state or methods. The codes fall into groups: control
 * commands at 0x00–0x09 and 0x20–0x31, sport data at 0x50–0x53, and goals at 0x60–0x64. Every code
 * is below 0x80, so each (byte) cast keeps the numeric value unchanged.
 */
package com.cyroren.datahead;

/**
 *  @describe:[蓝牙相关协议结构,控制指令,功能指令,运动指令,目标值操作等协议的定义]
 */

public class BleProtocol {
    /***
     * @note:控制类指令集合.
     */
    public static final byte BleCMD_test               = (byte) 0x00;
    public static final byte BleCMD_getHareMessage     = (byte) 0x01;
    public static final byte BleCMD_getsn              = (byte) 0x02;
    public static final byte BleCMD_getPersonMessage   = (byte) 0x03;
    public static final byte BleCMD_timeset            = (byte) 0x04;
    public static final byte BleCMD_restore            = (byte) 0x05;
    public static final byte BleCMD_firmupdata         = (byte) 0x06;
    public static final byte BleCMD_factory            = (byte) 0x07;
    public static final byte BleCMD_bindmessage        = (byte) 0x08;
    public static final byte BleCMD_dialback           = (byte) 0x09;
    /**
     * The control codes jump from 0x09 to 0x20 here, and any new code in either run must not reuse
     * a value already taken.
     */
    public static final byte BleCMD_sedentariness      = (byte) 0x20;
    public static final byte BleCMD_remind             = (byte) 0x21;
    public static final byte BleCMD_noti               = (byte) 0x22;
    public static final byte BleCMD_contrl             = (byte) 0x23;
    public static final byte BleCMD_no_messagepush     = (byte) 0x24;
    public static final byte BleCMD_messagepush        = (byte) 0x25;
    public static final byte BleCMD_incomingpush       = (byte) 0x26;
    public static final byte BleCMD_uint_set           = (byte) 0x27;
    public static final byte BleCMD_weather            = (byte) 0x28;
    public static final byte BleCMD_musicname          = (byte) 0x29;
    public static final byte BleCMD_searchphone        = (byte) 0x2a;
    public static final byte BleCMD_timezone           = (byte) 0x2b;
    public static final byte BleCMD_basesetting        = (byte) 0x2c;
    public static final byte BleCMD_calenevent         = (byte) 0x2d;
    public static final byte BleCMD_entrymode          = (byte) 0x2e;
    public static final byte BleCMD_sensorset          = (byte) 0x2f;
    public static final byte BleCMD_tem_comtrl         = (byte) 0x30;
    public static final byte BleCMD_device_alert        = (byte) 0x31;
    /**
     * @note:运动类指令.
     */
    public static final byte BleCMD_sport              = (byte) 0x50;
    public static final byte BleCMD_sleep              = (byte) 0x51;
    public static final byte BleCMD_heart              = (byte) 0x52;
    public  static final byte BleCMD_gps               = (byte) 0x53;
    /**
     * @note:目标设置值.
     */
    public static final byte BleCMD_sportgoal          = (byte) 0x60;
    public static final byte BleCMD_sleepgoal          = (byte) 0x61;
    public static final byte BleCMD_heartgoal          = (byte) 0x62;
    public  static final byte BleCMD_gpsgoal           = (byte) 0x63;
    public  static final byte BleCMD_uvgoal            = (byte) 0x64;
    /**
     * Has the same value 0x60 as BleCMD_sportgoal, so an equality test against either matches the
     * same byte, and the two cannot both be case labels in one switch.
     */
    public static final byte BleCMD_goal               = (byte) 0x60;

    /**
     * Has the same value 0x00 as BleCMD_test, so a zero byte equals both constants.
     */
    public static final byte BleCMD_head               = (byte) 0x00;
    /**
     * @note:支持广播消息标识.
     */
    public static final String ReceMessageHead         = "ble.";
    public static final String ReceMessage             = "data";
    /**
     * @note:state消息标识.
     */
    public static final String Ble_Low_battery         = "low.battery";
    public static final String Ble_memory_full         = "memory.full";

    /**
     * @note:系统事件通知.
     */
    public static final String Ble_HR_PRV               = "com.ble.HR.prv";
}
