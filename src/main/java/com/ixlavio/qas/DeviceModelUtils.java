/*
 * Reports whether the device's Build.MODEL starts with one of a fixed list of model prefixes.
 */
package com.ixlavio.qas;

import android.os.Build;

/**
 * 設備型號工具類
 */
public class DeviceModelUtils {
    private static String[] MODEL_PREFIXES = {
            "Redmi Note 11 5G",
            "JLH-", "TFY-", "DVC-", "TAS-", "ELE-",
            "21091116AC",
            "X20L_101_2K",
    };

    /**
     * 检查是否为特定的设备型号
     * @return true 如果是特定型号，false 否则
     */
    public static boolean isSpecialModel() {
        final String model = DeviceModelUtils.getModel();
        for (int i=0;i<MODEL_PREFIXES.length;i++) {
            // Each prefix becomes the regular expression ^prefix(.*), which String.matches applies
            // to the whole model string, so an exact match also counts.
            if (model.matches("^"+MODEL_PREFIXES[i]+"(.*)")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取设备型号
     * @return 设备型号
     */
    public static String getModel() {
        return Build.MODEL;
    }
}
