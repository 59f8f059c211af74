/*
 * Last hop of the IdLicenseLoaderV2 path that had to fetch the device serial: it reports the
 * calibration result to the user listener as SUCCESS.
 */
package com.ixlavio.qasload;

import com.ixlavio.loadparam.QasLoadLPCalibrationListener;

// 获取设备id后的参数加载回调
public final class IdCalibrationCallback implements QasLoadLPCalibrationListener {
    final IdDeviceSnRelay owner;

    public IdCalibrationCallback(IdDeviceSnRelay owner) {
        this.owner = owner;
    }

    @Override
    public void loadResutl(int calibrationStatusL, int calibrationStatusP, String des) {
        // The listener is two hops up, on IdLicenseLoaderV2. The key and flags come from the
        // relay.
        QasLoadLPListener cb = owner.owner.listener;
        if (cb != null) {
            cb.loadResutl(Qas3DEngineSDK.Qas3DEngine.SUCCESS, owner.licenseKey, owner.qascLFlag, owner.qascPFlag,
                    "", calibrationStatusL, calibrationStatusP, des);
        }
    }
}
