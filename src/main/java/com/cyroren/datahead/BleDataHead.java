/*
 * Holds only an empty inner class and no state of its own.
 */
package com.cyroren.datahead;

/**
 *  @describe:[这是对结构体的实例化的操作]
 */
public class BleDataHead {
    /**
     * Because this class is not static, creating it needs an enclosing BleDataHead instance, and
     * it is a different type from the top-level Firbatteryinfo.
     */
    public class Firbatteryinfo {
    }
}
