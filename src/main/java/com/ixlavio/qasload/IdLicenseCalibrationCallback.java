/*
 * Final report for the IdLicenseLoaderV2 path where a device serial was supplied up front. It
 * forwards the calibration statuses and description to the user listener with code SUCCESS.
 */
package com.ixlavio.qasload;

import com.ixlavio.loadparam.QasLoadLPCalibrationListener;

// 传入设备id时的参数加载回调
public final class IdLicenseCalibrationCallback implements QasLoadLPCalibrationListener {
    final IdLicenseLoaderV2 owner;
    final String licenseKey;
    final int qascLFlag;
    final int qascPFlag;

    public IdLicenseCalibrationCallback(IdLicenseLoaderV2 owner, String licenseKey, int qascLFlag, int qascPFlag) {
        this.owner = owner;
        this.licenseKey = licenseKey;
        this.qascLFlag = qascLFlag;
        this.qascPFlag = qascPFlag;
    }

    @Override
    public void loadResutl(int calibrationStatusL, int calibrationStatusP, String des) {
        // With no listener the result is dropped. The qasc flags are the 1 or 0 values computed by
        // the loader.
        if (owner.listener != null) {
            owner.listener.loadResutl(Qas3DEngineSDK.Qas3DEngine.SUCCESS, licenseKey, qascLFlag, qascPFlag,
                    "", calibrationStatusL, calibrationStatusP, des);
        }
    }
}
