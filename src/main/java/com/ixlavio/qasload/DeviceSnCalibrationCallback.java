/*
 * Receives the landscape and portrait calibration statuses and forwards them as SUCCESS to the
 * listener of the DeviceSnCallback's LicenseResultCallback, together with that DeviceSnCallback's
 * serial argument and qasc statuses; nothing is sent when the listener is null.
 */
package com.ixlavio.qasload;

import com.ixlavio.loadparam.QasLoadLPCalibrationListener;

public final class DeviceSnCalibrationCallback implements QasLoadLPCalibrationListener{
    final DeviceSnCallback owner;

    public DeviceSnCalibrationCallback(DeviceSnCallback owner) {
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
