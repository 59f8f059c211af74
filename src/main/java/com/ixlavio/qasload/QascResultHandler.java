/*
 * Receives the qasc L and P statuses and decides whether calibration loading follows. It picks the
 * serial lookup path or the supplied-serial path based on the owning loader's deviceSn.
 */
package com.ixlavio.qasload;

import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.loadparam.QasLoadCalibrationUtils;
import com.ixlavio.loadqasc.QasLoadLPQascListener;

/**
 * qasc 加载结果回调，成功后加载参数
 */
public final class QascResultHandler implements QasLoadLPQascListener {
    final QascLicenseLoader owner;
    final String licenseKey;

    public QascResultHandler(QascLicenseLoader owner, String licenseKey) {
        this.owner = owner;
        this.licenseKey = licenseKey;
    }

    @Override
    public void loadResutl(int qasStatusL, int qasStatusP, String message) {
        // Only both statuses being 0 counts as failure. For example, statuses 0 and 3 still go on
        // to calibration.
        if (qasStatusL == 0
                && qasStatusP == 0) {
            if (owner.listener != null) {
                // The raw statuses, both 0 here, are reported with QASC_ERROR, and no calibration
                // is attempted.
                owner.listener.loadResutl(Qas3DEngineSDK.Qas3DEngine.QASC_ERROR, licenseKey, qasStatusL, qasStatusP,
                        "qasc load failed", 0, 0,
                        "qasc load failed no load param");
            }
        } else {
            if (TextUtils.isEmpty(owner.deviceSn)) {
                // The statuses pass on unchanged and later appear as the qasc flags in the success
                // report.
                QasDeviceSnUtils.getDeviceSerial(owner.context, new UnlocalDeviceSnCallback(this, qasStatusL, qasStatusP));
            } else {
                Log.i("qas-init", "initUnLocalLP param---deviceSn:" + owner.deviceSn);
                QasLoadCalibrationUtils.loadCalibrationLP(owner.context, owner.deviceSn, owner.loadFlag, owner.checkFlag,
                        new UnlocalParamCallback(this, qasStatusL, qasStatusP));
            }
        }
    }
}
