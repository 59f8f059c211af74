/*
 * Receives the device serial fetched for IdLicenseLoader and starts calibration loading with it.
 * It carries the key and qasc flags forward so LocalCalibrationCallback can build the final
 * report.
 */
package com.ixlavio.qasload;

import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;

// 获取设备id后加载参数
public final class IdDeviceSnCallback implements IDeviceSn {
    final IdLicenseLoader owner;
    final String licenseKey;
    final int qascLFlag;
    final int qascPFlag;

    public IdDeviceSnCallback(IdLicenseLoader owner, String licenseKey, int qascLFlag, int qascPFlag) {
        this.owner = owner;
        this.licenseKey = licenseKey;
        this.qascLFlag = qascLFlag;
        this.qascPFlag = qascPFlag;
    }

    @Override
    public void onResult(String deviceSn) {
        Log.i("qas-init", "initID--getDeviceSerial---deviceSn:" + deviceSn);
        // Uses the loader's loadFlag and checkFlag. This serial is used because the loader's
        // deviceSn was null or empty.
        QasLoadCalibrationUtils.loadCalibrationLP(owner.context, deviceSn, owner.loadFlag, owner.checkFlag,
                new LocalCalibrationCallback(this));
    }
}
