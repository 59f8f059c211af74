/*
 * Continues the chain once the qasc load has run. A zero length together with a zero CRC counts as
 * failure and goes to the user listener as QASC_ERROR. Any other result moves on to the
 * calibration step. That step uses the device serial stored in the request when it has one, or
 * looks one up first, and passes the length and CRC forward either way.
 */
package com.ixlavio.qasload;

import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;
import com.ixlavio.loadqasc.QasLoadLPQascListener;

public final class QascLoadCallback implements QasLoadLPQascListener {
    final LicenseDataListener request;
    final String licenseResult;

    public QascLoadCallback(LicenseDataListener request, String licenseResult) {
        this.request = request;
        this.licenseResult = licenseResult;
    }

    @Override
    public void loadResutl(int qascLen, int qascCRC, String allLpLoadResult) {
        // Failure needs both values to be zero. For example, length 1200 with CRC 0 still proceeds
        // to calibration.
        if (qascLen == 0 && qascCRC == 0) {
            QasLoadLPListener user = request.listener;
            if (user != null) {
                user.loadResutl(Qas3DEngineSDK.Qas3DEngine.QASC_ERROR, licenseResult, qascLen, qascCRC, "qasc load failed", 0, 0, "qasc load failed no load param");
            }
        } else {
            // A null or empty serial triggers a lookup whose callback continues with the same
            // length and CRC.
            if (TextUtils.isEmpty(request.deviceSn)) {
                QasDeviceSnUtils.getDeviceSerial(request.context, new SecondDeviceSnCallback(this, qascLen, qascCRC));
            } else {
                Log.i("qas-init", "initUnLocalLP param---deviceSn:" + request.deviceSn);
                QasLoadCalibrationUtils.loadCalibrationLP(request.context, request.deviceSn, request.forceReload, request.cacheEnabled, new SecondParamCallback(this, qascLen, qascCRC));
            }
        }
    }
}
