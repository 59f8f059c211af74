/*
 * Takes a fetched device serial for a QascLoadCallback and starts calibration loading with it. It
 * wraps itself in SecondCalibrationCallback so the flags reach the report.
 */
package com.ixlavio.qasload;

import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;

public final class SecondDeviceSnCallback implements IDeviceSn {
    final QascLoadCallback owner;
    final int qascLFlag;
    final int qascPFlag;

    public SecondDeviceSnCallback(QascLoadCallback owner, int qascLFlag, int qascPFlag) {
        this.owner = owner;
        this.qascLFlag = qascLFlag;
        this.qascPFlag = qascPFlag;
    }

    @Override
    public void onResult(String deviceSn) {
        Log.i("qas-init", "initUnLocalLP-getDeviceSerial--deviceSn:" + deviceSn);
        LicenseDataListener ld = owner.request;
        // The request's forceReload and cacheEnabled fill the load and check arguments, in that
        // order.
        QasLoadCalibrationUtils.loadCalibrationLP(ld.context, deviceSn, ld.forceReload, ld.cacheEnabled,
                new SecondCalibrationCallback(this));
    }
}
