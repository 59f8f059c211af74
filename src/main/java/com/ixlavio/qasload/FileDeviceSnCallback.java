/*
 * Logs the device serial once delivered, then starts calibration loading for it with the
 * LocalFileLoader's context, loadFlag and checkFlag; the serial argument and qasc statuses stay in
 * this object for FileDeviceSnCalibrationCallback to report.
 */
package com.ixlavio.qasload;

import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;

public final class FileDeviceSnCallback implements IDeviceSn {
    final LocalFileLoader owner;
    final String serialArg;
    final int statusL;
    final int statusP;

    public FileDeviceSnCallback(LocalFileLoader owner, String serialArg, int statusL, int statusP) {
        this.owner = owner;
        this.serialArg = serialArg;
        this.statusL = statusL;
        this.statusP = statusP;
    }

    @Override
    public void onResult(String deviceSn) {
        Log.i("qas-init", "DeviceUtils---deviceSn:" + deviceSn);
        QasLoadCalibrationUtils.loadCalibrationLP(owner.context, deviceSn, owner.loadFlag, owner.checkFlag,
                new FileDeviceSnCalibrationCallback(this));
    }
}
