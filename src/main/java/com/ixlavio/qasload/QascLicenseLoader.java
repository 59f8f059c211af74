/*
 * Waits for the license check result. On "OK" it asks QasLoadQascUtils to load qasc L and P
 * without ids or files, and hands the outcome to a QascResultHandler. That handler keeps a
 * reference back to this loader for its context, flags, listener and deviceSn.
 */
package com.ixlavio.qasload;

import android.content.Context;

import com.ixlavio.loadqasc.QasLoadQascUtils;
import com.nordanix.licensemanager.LicenseManager;

public final class QascLicenseLoader implements LicenseManager.OnReceivedLicenseDataChangedListener {
    final Context context;
    final boolean loadFlag;
    final boolean checkFlag;
    final QasLoadLPListener listener;
    final String deviceSn;

    public QascLicenseLoader(Context ctx, boolean loadFlag, boolean checkFlag, QasLoadLPListener listener, String deviceSn) {
        this.context = ctx;
        this.loadFlag = loadFlag;
        this.checkFlag = checkFlag;
        this.listener = listener;
        this.deviceSn = deviceSn;
    }

    @Override
    public void onReceivedLicenceData(String result) {
        // 只有校验码为 OK 时，才执行加载
        if ("OK".equals(result)) {
            QasLoadQascUtils.loadQascLP(context, loadFlag, checkFlag, new QascResultHandler(this, result));
        } else {
            //校验码异常，直接回调初始化失败
            if (listener != null) {
                // Non-OK results end the chain here: the listener sees INIT_ERROR with the result
                // string and zeros.
                listener.loadResutl(Qas3DEngineSDK.Qas3DEngine.INIT_ERROR, result, 0, 0,
                        "sdk init failed no load qasc", 0, 0, "sdk init failed no load param");
            }
        }
    }

}
