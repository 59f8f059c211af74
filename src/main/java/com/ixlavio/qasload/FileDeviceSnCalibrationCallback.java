/*
 * Reached through a FileDeviceSnCallback: forwards the calibration statuses, plus that callback's
 * serial argument and qasc statuses, to the LocalFileLoader's listener as SUCCESS with empty qasc
 * info, skipping a null listener.
 */
package com.ixlavio.qasload;

import com.ixlavio.loadparam.QasLoadLPCalibrationListener;

public final class FileDeviceSnCalibrationCallback implements QasLoadLPCalibrationListener {
    final FileDeviceSnCallback owner;

    public FileDeviceSnCalibrationCallback(FileDeviceSnCallback owner) {
        this.owner = owner;
    }

    @Override
    public void loadResutl(int statusLH, int statusPH, String LPInfo) {
        QasLoadLPListener listener = owner.owner.listener;
        if (listener != null) {
            listener.loadResutl(Qas3DEngineSDK.Qas3DEngine.SUCCESS, owner.serialArg,
                    owner.statusL, owner.statusP, "",
                    statusLH, statusPH, LPInfo);
        }
    }
}
