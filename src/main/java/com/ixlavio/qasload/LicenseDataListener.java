/*
 * Receives the license check result. Only when that result is "OK" does it start loading the qasc
 * data with the settings captured at construction, passing itself to QascLoadCallback so later
 * steps reach the same context, flags, listener and device serial. Any other result goes to the
 * listener as INIT_ERROR with zero lengths and CRCs.
 */
package com.ixlavio.qasload;

import android.content.Context;

import com.ixlavio.loadqasc.QasLoadQascUtils;
import com.nordanix.licensemanager.LicenseManager;

public final class LicenseDataListener implements LicenseManager.OnReceivedLicenseDataChangedListener {
    /**
     * These fields are package-visible because QascLoadCallback reads them directly.
     */
    final Context context;
    final boolean forceReload;
    final boolean cacheEnabled;
    final QasLoadLPListener listener;
    final String deviceSn;

    public LicenseDataListener(Context context, boolean forceReload, boolean cacheEnabled, QasLoadLPListener listener, String deviceSn) {
        this.context = context;
        this.forceReload = forceReload;
        this.cacheEnabled = cacheEnabled;
        this.listener = listener;
        this.deviceSn = deviceSn;
    }

    @Override
    public void onReceivedLicenceData(String licenseResult) {
        if ("OK".equals(licenseResult)) {
            QasLoadQascUtils.loadQascLP(context, forceReload, cacheEnabled, new QascLoadCallback(this, licenseResult));
        } else {
            QasLoadLPListener cb = listener;
            if (cb != null) {
                cb.loadResutl(Qas3DEngineSDK.Qas3DEngine.INIT_ERROR, licenseResult, 0, 0, "sdk init failed no load qasc", 0, 0, "sdk init failed no load param");
            }
        }
    }
}
