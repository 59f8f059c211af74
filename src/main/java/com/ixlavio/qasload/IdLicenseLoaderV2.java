/*
 * Handles the license check result. When it is "OK", it loads qasc L and P data by id, then loads
 * calibration parameters for the supplied device serial or, if none, one fetched through
 * QasDeviceSnUtils. Results reach the listener through IdLicenseCalibrationCallback, or through
 * IdDeviceSnRelay and then IdCalibrationCallback. A non-OK result is reported at once as
 * INIT_ERROR. If neither qasc load succeeds, QasLoadHelper.init takes over with the same inputs.
 */
package com.ixlavio.qasload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;
import com.ixlavio.loadqasc.QasLoadQascUtils;
import com.nordanix.licensemanager.LicenseManager;

// 校验码接收监听
public final class IdLicenseLoaderV2 implements LicenseManager.OnReceivedLicenseDataChangedListener {
    final Context context;
    final int qascLId;
    final boolean loadFlag;
    final int qascPId;
    final String licenseKey;
    final String deviceSn;
    final boolean checkFlag;
    final QasLoadLPListener listener;

    public IdLicenseLoaderV2(Context ctx, int qascLId, boolean loadFlag, int qascPId, String licenseKey, String deviceSn, boolean checkFlag, QasLoadLPListener listener) {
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
            boolean lLoaded = QasLoadQascUtils.loadQascL(context, qascLId, loadFlag);
            boolean pLoaded = QasLoadQascUtils.loadQascP(context, qascPId, loadFlag);
            Log.i("qas-init","initID---isSuccessL:" + lLoaded);
            Log.i("qas-init","initID---isSuccessP:" + pLoaded);
            // Flags are 1 on success and 0 on failure, so P loaded alone gives L=0 and P=1.
            int qascLFlag = lLoaded ? 1 : 0;
            int qascPFlag = pLoaded ? 1 : 0;
            //L、P 都加载失败，改由 QasLoadHelper.init 处理
            if(!lLoaded && !pLoaded){
                // Reached only when both flags are 0. Calibration is not started from this class.
                QasLoadHelper.init(context, licenseKey, deviceSn, loadFlag, checkFlag, listener);
            }else {
                if(TextUtils.isEmpty(deviceSn)){ //传值为空，执行获取设备id逻辑
                    // result, which equals "OK" on this branch, travels on as the licenseKey
                    // reported later.
                    QasDeviceSnUtils.getDeviceSerial(context, new IdDeviceSnRelay(this, result, qascLFlag, qascPFlag));
                }else {//传入设备id，通过参数加载参数文件
                    Log.i("qas-init","initID-param---deviceSn:"+ deviceSn);
                    QasLoadCalibrationUtils.loadCalibrationLP(context, deviceSn, loadFlag, checkFlag, new IdLicenseCalibrationCallback(this, result, qascLFlag, qascPFlag));
                }
            }
        } else {
            //校验码异常，直接回调初始化失败
            if (listener != null) {
                // Any result other than "OK", including null, ends here with zero flags and
                // statuses.
                listener.loadResutl(Qas3DEngineSDK.Qas3DEngine.INIT_ERROR, result, 0, 0,
                        "sdk init failed no load qasc", 0, 0, "sdk init failed no load param");
            }
        }
    }
}
