/*
 * Receives the fetched device serial for a QascResultHandler and starts calibration loading with
 * it, using the QascLicenseLoader's loadFlag and checkFlag.
 */
package com.ixlavio.qasload;

import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;

public final class UnlocalDeviceSnCallback implements IDeviceSn {
    final QascResultHandler owner;
    /**
     * The qasc statuses from QascResultHandler, kept here so UnlocalCalibrationCallback can report
     * them as flags.
     */
    final int qascLFlag;
    final int qascPFlag;

    public UnlocalDeviceSnCallback(QascResultHandler owner, int qascLFlag, int qascPFlag) {
        this.owner = owner;
        this.qascLFlag = qascLFlag;
        this.qascPFlag = qascPFlag;
    }

    @Override
    public void onResult(String deviceSn) {
        Log.i("qas-init", "initUnLocalLP-getDeviceSerial--deviceSn:" + deviceSn);
        QascLicenseLoader parent = owner.owner;
        QasLoadCalibrationUtils.loadCalibrationLP(parent.context, deviceSn, parent.loadFlag, parent.checkFlag,
                new UnlocalCalibrationCallback(this));
    }
}
