/*
 * Last hop of the IdLicenseLoader path that had to fetch the device serial. It sends the
 * calibration outcome to the user listener as SUCCESS.
 */
package com.ixlavio.qasload;

import com.ixlavio.loadparam.QasLoadLPCalibrationListener;

// 获取设备id后的参数加载回调
public final class LocalCalibrationCallback implements QasLoadLPCalibrationListener {
    final IdDeviceSnCallback owner;

    public LocalCalibrationCallback(IdDeviceSnCallback owner) {
        this.owner = owner;
    }

    @Override
    public void loadResutl(int calibrationStatusL, int calibrationStatusP, String des) {
        // The listener sits on the IdLicenseLoader, reached through the IdDeviceSnCallback.
        QasLoadLPListener cb = owner.owner.listener;
        if (cb != null) {
            cb.loadResutl(Qas3DEngineSDK.Qas3DEngine.SUCCESS, owner.licenseKey, owner.qascLFlag, owner.qascPFlag,
                    "", calibrationStatusL, calibrationStatusP, des);
        }
    }
}
