package com.cyroren.bleinterface;

/**
 * 功能：全部同步，同步状态
 */

public interface AsSynBleListener {

    /**
     * 设备同步
     *
     * @param syn_state    同步设备状态
     * @param synBandType  同步类型
     * @param synBandState 同步结果
     */
    void As_BleSynResult(int syn_state, int synBandType, int synBandState);
}
