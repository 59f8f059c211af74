/*
 * Carries the serial argument and qasc statuses itself, with no intermediate callback, and when
 * the landscape and portrait calibration statuses come back, reports all of them to the
 * LocalFileLoader's listener as SUCCESS with empty qasc info; a null listener gets nothing.
 */
package com.ixlavio.qasload;

import com.ixlavio.loadparam.QasLoadLPCalibrationListener;

public final class FileLicenseCalibrationCallback implements QasLoadLPCalibrationListener{
    final LocalFileLoader owner;
    final String serialArg;
    final int statusL;
    final int statusP;

    public FileLicenseCalibrationCallback(LocalFileLoader owner, String serialArg, int statusL, int statusP) {
        this.owner = owner;
        this.serialArg = serialArg;
        this.statusL = statusL;
        this.statusP = statusP;
    }

    @Override
    public void loadResutl(int statusLH, int statusPH, String LPInfo) {
        QasLoadLPListener listener = owner.listener;
        if (listener != null) {
            listener.loadResutl(Qas3DEngineSDK.Qas3DEngine.SUCCESS, serialArg,
                    statusL, statusP, "",
                    statusLH, statusPH, LPInfo);
        }
    }
}
