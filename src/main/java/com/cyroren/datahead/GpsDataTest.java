/*
 * Serializable wrapper for a single GPS test log string, which defaults to null.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[用于GPS打点数据]
 */
public class GpsDataTest implements Serializable {
    private static final long serialVersionUID = 1L;
    public String gpstestlog;
}
