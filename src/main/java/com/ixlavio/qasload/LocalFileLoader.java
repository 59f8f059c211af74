/*
 * Handles the license check result by loading qasc L and P data from the given files, then
 * calibration parameters for a supplied or fetched device serial. Work goes on to calibration if
 * at least one file loads. If neither does, QasLoadHelper.init is called with the key, serial and
 * flags. The follow-up callbacks FileDeviceSnCallback and FileLicenseCalibrationCallback receive
 * the flags. A non-OK result is reported to the listener as INIT_ERROR.
 */
package com.ixlavio.qasload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;
import com.ixlavio.loadqasc.QasLoadQascUtils;
import com.nordanix.licensemanager.LicenseManager;

import java.io.File;

/**
 * 行为：通过本地文件加载qasc + 加载参数
 */
public final class LocalFileLoader implements LicenseManager.OnReceivedLicenseDataChangedListener {
    /**
     * loadFlag comes from the constructor's loadQascL argument. It is used both for the two file
     * loads and for calibration loading.
     */
    final Context context; final File qascLFile; final boolean loadFlag; final File qascPFile; 
    final String licenseKey; final String deviceSn; final boolean checkFlag; final QasLoadLPListener listener;

    public LocalFileLoader(Context ctx, File qascL, boolean loadQascL, File qascP, String key, String sn, boolean check, QasLoadLPListener cb) {
        this.context = ctx; this.qascLFile = qascL; this.loadFlag = loadQascL; this.qascPFile = qascP;
        this.licenseKey = key; this.deviceSn = sn; this.checkFlag = check; this.listener = cb;
    }

    @Override
    public void onReceivedLicenceData(String resultCode) {
        if ("OK".equals(resultCode)) { // 只有校验码为 OK 时，才执行加载
            boolean isSuccessL = QasLoadQascUtils.loadQascL(context, qascLFile, loadFlag);
            boolean isSuccessP = QasLoadQascUtils.loadQascP(context, qascPFile, loadFlag);
            Log.i("qas-init","initFile---isSuccessL:" + isSuccessL);
            Log.i("qas-init","initFile---isSuccessP:" + isSuccessP);
            if(isSuccessL || isSuccessP){
                // A loaded file is flagged 2 and a failed one 0. For example, only P loading gives
                // 0 and 2.
                int lFlag = isSuccessL ? 2 : 0;
                int pFlag = isSuccessP ? 2 : 0;

                if(TextUtils.isEmpty(deviceSn)){    //传值为空，执行获取设备id逻辑
                    // A null or empty deviceSn triggers a serial lookup before calibration.
                    QasDeviceSnUtils.getDeviceSerial(context, new FileDeviceSnCallback(this, resultCode, lFlag, pFlag));
                }else {                             //传入设备id，通过参数加载参数文件
                    Log.i("qas-init","DeviceUtils---deviceSn:"+ deviceSn);
                    QasLoadCalibrationUtils.loadCalibrationLP(context, deviceSn, loadFlag, checkFlag, new FileLicenseCalibrationCallback(this, resultCode, lFlag, pFlag));
                }
            }else {
                QasLoadHelper.init(context, licenseKey, deviceSn, loadFlag, checkFlag, listener);
            }
        } else {
            if (listener != null) {
                listener.loadResutl(Qas3DEngineSDK.Qas3DEngine.INIT_ERROR, resultCode, 0, 0,
                        "sdk init failed no load qasc", 0, 0, "sdk init failed no load param");
            }
        }
    }

}
