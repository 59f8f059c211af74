/*
 * Reports calibration results for a QascLoadCallback whose device serial needed no lookup. The
 * request's listener gets SUCCESS, the owner's licenseResult and the qasc flags given at
 * construction.
 */
package com.ixlavio.qasload;

import com.ixlavio.loadparam.QasLoadLPCalibrationListener;

public final class SecondParamCallback implements QasLoadLPCalibrationListener {
    final QascLoadCallback owner;
    final int qascLFlag;
    final int qascPFlag;

    public SecondParamCallback(QascLoadCallback owner, int qascLFlag, int qascPFlag) {
        this.owner = owner;
        this.qascLFlag = qascLFlag;
        this.qascPFlag = qascPFlag;
    }

    @Override
    public void loadResutl(int calibrationStatusL, int calibrationStatusP, String des) {
        int lFlag = qascLFlag;
        int pFlag = qascPFlag;
        QasLoadLPListener cb = owner.request.listener;
        // With no listener on the request, nothing is reported.
        if (cb != null) {
            cb.loadResutl(Qas3DEngineSDK.Qas3DEngine.SUCCESS, owner.licenseResult, lFlag, pFlag,
                    "", calibrationStatusL, calibrationStatusP, des);
        }
    }
}
