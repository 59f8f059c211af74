/*
 * Reports calibration results when QascLicenseLoader already had a device serial. The listener
 * gets SUCCESS, the handler's key and the qasc statuses as flags.
 */
package com.ixlavio.qasload;

import com.ixlavio.loadparam.QasLoadLPCalibrationListener;

/**
 * 传入设备id时的参数加载回调
 */
public final class UnlocalParamCallback implements QasLoadLPCalibrationListener {
    final QascResultHandler owner;
    final int qascLFlag;
    final int qascPFlag;

    /**
     * When created by QascResultHandler, at least one of the two flags is nonzero.
     */
    public UnlocalParamCallback(QascResultHandler owner, int qascLFlag, int qascPFlag) {
        this.owner = owner;
        this.qascLFlag = qascLFlag;
        this.qascPFlag = qascPFlag;
    }

    @Override
    public void loadResutl(int calibrationStatusL, int calibrationStatusP, String des) {
        int lFlag = qascLFlag;
        int pFlag = qascPFlag;
        // A null listener drops the report.
        QasLoadLPListener cb = owner.owner.listener;
        if (cb != null) {
            cb.loadResutl(Qas3DEngineSDK.Qas3DEngine.SUCCESS, owner.licenseKey, lFlag, pFlag,
                    "", calibrationStatusL, calibrationStatusP, des);
        }
    }
}
