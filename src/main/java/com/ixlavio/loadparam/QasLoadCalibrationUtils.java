/*
 * Public entry point that forwards its arguments unchanged to CalibrationLoader.loadCalibration.
 */
package com.ixlavio.loadparam;

import android.content.Context;

public class QasLoadCalibrationUtils {


    /**
     * The left and port flags pass straight through; any selection by these flags happens inside
     * CalibrationLoader.
     */
    public static void loadCalibrationLP(Context context, String deviceSn, boolean left, boolean port,
                                        QasLoadLPCalibrationListener listener) {
        CalibrationLoader.loadCalibration(context, deviceSn, left, port, listener);
    }


}
