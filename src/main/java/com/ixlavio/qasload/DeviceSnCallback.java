/*
 * Once the device serial arrives, logs it and starts calibration loading for that serial with its
 * LicenseResultCallback's context and two flags, keeping the serial argument and qasc statuses for
 * DeviceSnCalibrationCallback to report.
 */
package com.ixlavio.qasload;

import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;

public final class DeviceSnCallback implements IDeviceSn {
    final LicenseResultCallback owner;
    final String serialArg;
    final int statusL;
    final int statusP;

    public DeviceSnCallback(LicenseResultCallback owner, String serialArg, int statusL,int statusP) {
        this.owner = owner;
        this.serialArg = serialArg;
        this.statusL = statusL;
        this.statusP = statusP;
    }

    @Override
    public void onResult(String deviceSn) {
        Log.i("qas-init", "DeviceUtils---deviceSn:" + deviceSn);
        QasLoadCalibrationUtils.loadCalibrationLP(owner.context, deviceSn, owner.qascLFlag, owner.calibFlag,
                new DeviceSnCalibrationCallback(this));
    }
}
