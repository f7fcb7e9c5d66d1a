package com.cyroren.bleinterface;

/**
 * Callback receiving sync state, sync type and result as plain integers.
 */
public interface SynMapDataResult {
    /**
     * 设备同步
     * @param syn_state    同步状态
     * @param synBandType  同步类型
     * @param synBandState 同步结果
     */
    void BleSynResult(int syn_state, int synBandType, int synBandState);
}
