/*
 * Reacts to the license result. On "OK" it loads the landscape and portrait qasc files, then
 * either hands off to QasLoadHelper.init or goes on to calibration loading; on any other result it
 * reports INIT_ERROR. The fields keep the arguments of one init call, so the callbacks it creates
 * can reach the context, flags and listener later.
 */
package com.ixlavio.qasload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;
import com.ixlavio.loadqasc.QasLoadQascUtils;
import com.nordanix.licensemanager.LicenseManager;

import java.io.File;

public final class LicenseResultCallback implements LicenseManager.OnReceivedLicenseDataChangedListener {
    final Context context;
    final File qascLFile;
    final File qascPFile;

    final String licenseSn;
    final String deviceSnArg;

    final boolean qascLFlag;
    final boolean calibFlag;
    final QasLoadLPListener listener;

    public LicenseResultCallback(Context activity, File qascLFile, boolean isQascLandscape, File qascPFile, String orginalSn, String deviceSn, boolean isCalibration, QasLoadLPListener listener) {
        this.context = activity;
        this.qascLFile = qascLFile;
        this.qascLFlag = isQascLandscape;
        this.qascPFile = qascPFile;
        this.licenseSn = orginalSn;
        this.deviceSnArg = deviceSn;
        this.calibFlag = isCalibration;
        this.listener = listener;
    }

    @Override
    public void onReceivedLicenceData(String tpLicenseName) {
        if ("OK".equals(tpLicenseName)) {
            boolean isSuccessL = QasLoadQascUtils.loadQascL(context, qascLFile, qascLFlag);
            // Both loads receive qascLFlag, the landscape flag passed to the constructor.
            boolean isSuccessP = QasLoadQascUtils.loadQascP(context, qascPFile, qascLFlag);
            Log.i("qas-init", "initFile---isSuccessL:" + isSuccessL);
            Log.i("qas-init", "initFile---isSuccessP:" + isSuccessP);
            // Only when both files fail does it fall back to QasLoadHelper.init with the stored
            // values; one success is enough to go on.
            if (!isSuccessL && !isSuccessP) {
                QasLoadHelper.init(context, licenseSn, deviceSnArg, qascLFlag, calibFlag, listener);
            } else {
                // A loaded file gets status 2 and a failed one 0; with L loaded and P failed, the
                // listener later sees statusL 2 and statusP 0.
                int statusL= isSuccessL ? 2 : 0;
                int statusP = isSuccessP ? 2 : 0;
                // With no device serial given (null or empty), one is looked up first; otherwise
                // calibration starts at once. Either way, tpLicenseName, which is "OK" here, is
                // what the listener later receives as deviceSn.
                if (TextUtils.isEmpty(deviceSnArg)) {
                    QasDeviceSnUtils.getDeviceSerial(context, new DeviceSnCallback(this, tpLicenseName,
                            statusL, statusP));
                } else {
                    Log.i("qas-init", "DeviceUtils---deviceSn:" + deviceSnArg);
                    QasLoadCalibrationUtils.loadCalibrationLP(context, deviceSnArg, qascLFlag, calibFlag,
                            new LicenseCalibrationCallback(this, tpLicenseName,
                                    statusL, statusP));
                }
            }
        }else{
            if (listener != null) {
                listener.loadResutl(Qas3DEngineSDK.Qas3DEngine.INIT_ERROR, tpLicenseName, 0, 0,
                        "sdk init failed no load qasc", 0, 0,
                        "sdk init failed no load param");
            }
        }
    }
}
