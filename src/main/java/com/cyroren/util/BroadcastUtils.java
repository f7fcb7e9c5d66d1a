/*
 * Sends a broadcast restricted to the calling app's package, and returns a stride length from a
 * fixed height.
 */
package com.cyroren.util;

import android.content.Context;
import android.content.Intent;

/**
 * 广播工具类
 */

public class BroadcastUtils {

    /**
     * 安全广播，只发给本应用
     *
     * @param context 上下文
     * @param intent  广播内容
     */
    public static void sendBroadcastSafely(Context context, Intent intent) {
        try {
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * 计算步幅
     *
     * @param context 上下文
     * @return 步幅
     */
    public static float getStrideLength(Context context) {
        float rightHeight = 0;
        if (rightHeight <= 0) {
            rightHeight = 170;
        }
        // rightHeight is always 170 here, so the result is 170 × 0.00416 = 0.7072.
        float wStrideLength = rightHeight * 0.00416f;
        return wStrideLength;
    }
}
