/*
 * Last hop of the QascLicenseLoader path that fetched the device serial. It reports calibration
 * statuses to the listener as SUCCESS.
 */
package com.ixlavio.qasload;

import com.ixlavio.loadparam.QasLoadLPCalibrationListener;

public final class UnlocalCalibrationCallback implements QasLoadLPCalibrationListener {
    final UnlocalDeviceSnCallback owner;

    public UnlocalCalibrationCallback(UnlocalDeviceSnCallback owner) {
        this.owner = owner;
    }

    @Override
    public void loadResutl(int calibrationStatusL, int calibrationStatusP, String des) {
        // Goes three hops back to QascLicenseLoader for the listener. The key comes from
        // QascResultHandler, which holds the "OK" result.
        QasLoadLPListener cb = owner.owner.owner.listener;
        if (cb != null) {
            cb.loadResutl(Qas3DEngineSDK.Qas3DEngine.SUCCESS, owner.owner.licenseKey, owner.qascLFlag, owner.qascPFlag,
                    "", calibrationStatusL, calibrationStatusP, des);
        }
    }
}
