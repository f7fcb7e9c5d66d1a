package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[个人信息]
 */
public class PersonMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    public int sex;
    public int age;
    public int height;
    public int weight;
}
