package com.cyroren.bleinterface;

import java.util.List;

/**
 * Reports sync outcome: all data on success, or the data type on failure.
 */
public interface AsSynResultListener {

    /**
     * 设备同步成功
     * @param sres       所有同步成功后的数据
     */
    void As_BleSynSucess(List<?> sres);
    /**
     * 设备同步失败
     * @param synBandType  同步数据类型
     */
    void As_BleSynFail(int synBandType);
}
