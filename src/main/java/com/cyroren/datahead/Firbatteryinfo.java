/*
 * Serializable record of firmware text, product number, battery level and bind status. It is
 * separate from the nested class BleDataHead.Firbatteryinfo.
 */
package com.cyroren.datahead;

import java.io.Serializable;

public class Firbatteryinfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String firmware;
    public int  product;
    public byte battery_level;
    public byte bind_status;

}
