/*
 * Last hop of a lookup path started by QascLoadCallback. It reports calibration statuses to the
 * request's listener as SUCCESS, with the licenseResult and the flags held by
 * SecondDeviceSnCallback.
 */
package com.ixlavio.qasload;

import com.ixlavio.loadparam.QasLoadLPCalibrationListener;

public final class SecondCalibrationCallback implements QasLoadLPCalibrationListener {
    final SecondDeviceSnCallback owner;

    public SecondCalibrationCallback(SecondDeviceSnCallback owner) {
        this.owner = owner;
    }

    @Override
    public void loadResutl(int calibrationStatusL, int calibrationStatusP, String des) {
        // The listener is read at report time, through two owner hops.
        QasLoadLPListener cb = owner.owner.request.listener;
        if (cb != null) {
            cb.loadResutl(Qas3DEngineSDK.Qas3DEngine.SUCCESS, owner.owner.licenseResult,
                    owner.qascLFlag, owner.qascPFlag, "", calibrationStatusL, calibrationStatusP, des);
        }
    }
}
