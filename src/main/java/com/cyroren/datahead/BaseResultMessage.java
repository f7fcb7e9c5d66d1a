/*
 * Serializable callback result in which result starts at 1, action at -1, and pincode stays null
 * until it is assigned.
 */
package com.cyroren.datahead;

import java.io.Serializable;

/**
 *  @describe:[底层回调消息结构体]
 */
public class BaseResultMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    public byte result   = 1;     /** -1代表不支持,0则表示失败,1则表示成功.*/
    public byte action   = -1;    /** 执行的动作*/
    public String pincode;        /** 用于绑定时返回PINcode*/
}
