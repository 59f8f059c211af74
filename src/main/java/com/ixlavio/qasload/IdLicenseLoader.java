/*
 * Reacts to the license check result. On "OK" it loads the qasc L and P data by id, then loads
 * calibration parameters for a device serial, either the one supplied or one fetched through
 * QasDeviceSnUtils. The chain ends in IdParamCallback, or in LocalCalibrationCallback via
 * IdDeviceSnCallback, and those report to the listener. Any other result goes straight to the
 * listener as INIT_ERROR. If both qasc loads fail, the whole job is handed to QasLoadHelper.init.
 */
package com.ixlavio.qasload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;
import com.ixlavio.loadqasc.QasLoadQascUtils;
import com.nordanix.licensemanager.LicenseManager;

// 校验码接收监听
public final class IdLicenseLoader implements LicenseManager.OnReceivedLicenseDataChangedListener {
    final Context context;
    final int qascLId;
    final boolean loadFlag;
    final int qascPId;
    final String licenseKey;
    final String deviceSn;
    final boolean checkFlag;
    final QasLoadLPListener listener;

    public IdLicenseLoader(Context ctx, int qascLId, boolean loadFlag, int qascPId, String licenseKey, String deviceSn, boolean checkFlag, QasLoadLPListener listener) {
        this.context = ctx;
        this.qascLId = qascLId;
        this.loadFlag = loadFlag;
        this.qascPId = qascPId;
        this.licenseKey = licenseKey;
        this.deviceSn = deviceSn;
        this.checkFlag = checkFlag;
        this.listener = listener;
    }

    //校验码有效性/参数加载
    @Override
    public void onReceivedLicenceData(String result) {
        // 只有校验码为 OK 时，才执行加载
        if ("OK".equals(result)) {
            // 适配 int 形势的 qasc 文件
            boolean isSuccessL = QasLoadQascUtils.loadQascL(context, qascLId, loadFlag);
            // Both loads run even when the first fails, and each outcome is kept separately.
            boolean isSuccessP = QasLoadQascUtils.loadQascP(context, qascPId, loadFlag);
            Log.i("qas-init","initID---isSuccessL:" + isSuccessL);
            Log.i("qas-init","initID---isSuccessP:" + isSuccessP);
            int qascLFlag;
            int qascPFlag;
            // Success maps to flag 1 and failure to 0. For example, L loaded and P not gives flags
            // 1 and 0.
            if (isSuccessL) {
                qascLFlag = 1;
            } else {
                qascLFlag = 0;
            }
            if (isSuccessP) {
                qascPFlag = 1;
            } else {
                qascPFlag = 0;
            }
            //L、P 都加载失败，改由 QasLoadHelper.init 处理
            if(!isSuccessL && !isSuccessP){
                // Only reached when neither load worked. No calibration starts here, and this
                // class does not call the listener on this branch.
                QasLoadHelper.init(context, licenseKey, deviceSn, loadFlag, checkFlag, listener);
            }else {
                if(TextUtils.isEmpty(deviceSn)){ //传值为空，执行获取设备id逻辑
                    // The callback receives result, which is "OK" on this branch, as its
                    // licenseKey, not this loader's licenseKey.
                    QasDeviceSnUtils.getDeviceSerial(context, new IdDeviceSnCallback(this, result, qascLFlag, qascPFlag));
                }else {//传入设备id，通过参数加载参数文件
                    Log.i("qas-init","initID-param---deviceSn:"+ deviceSn);
                    QasLoadCalibrationUtils.loadCalibrationLP(context, deviceSn, loadFlag, checkFlag, new IdParamCallback(this, result, qascLFlag, qascPFlag));
                }
            }
        } else {
            //校验码异常，直接回调初始化失败
            if (listener != null) {
                // The rejected result string goes out in the key position, with zero flags and
                // statuses.
                listener.loadResutl(Qas3DEngineSDK.Qas3DEngine.INIT_ERROR, result, 0, 0,
                        "sdk init failed no load qasc", 0, 0, "sdk init failed no load param");
            }
        }
    }
}
