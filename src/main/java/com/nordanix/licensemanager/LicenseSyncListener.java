/*
 * Applies a license-status reply from one server and, on any failure, asks the retry callback to
 * move on to the next server. A successful parse records the sync time, the to23 flag and a
 * license value chosen by status, then informs the license listener with the manager's status
 * name. Without a retry callback, transport errors go straight to the license listener instead.
 */
package com.nordanix.licensemanager;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

/**
 * A JsonResponseListener that handles license validation HTTP JSON responses.
 * On success, it updates the runtime LicenseManager status and metadata; on error,
 * it optionally triggers the next retry via RetryCallback.
 */
public final class LicenseSyncListener implements JsonResponseListener {

    final LicenseManager manager;
    final int serverIndex;
    /**
     * May be null; in that case parse failures are dropped and transport errors are forwarded as
     * error describes.
     */
    final RetryCallback nextRetryCallback;

    public LicenseSyncListener(LicenseManager manager, int serverIndex, RetryCallback nextRetryCallback) {
        this.manager = manager;
        this.serverIndex = serverIndex;
        this.nextRetryCallback = nextRetryCallback;
    }

    @Override
    public void onSuccess(String jsonString) {
        try {
            JSONObject obj = new JSONObject(jsonString);
            String status = obj.getString("status");
            String to23 = obj.getString("to23");

            // The stored sync time is when the reply is handled, not when the request was sent.
            Date now = new Date();
            String nowStr = LicenseManager.getDateFormat(manager).format(now);
            // Persist latest server sync time.
            LicenseManager.getSettings(manager).setLatestSyncTime(nowStr);

            // Only the exact string "1" sets the flag; "0", "true" or any other value clears it.
            if (to23.equals("1")) {
                LicenseManager.getSettings(manager).set_2to3(true);
            } else {
                LicenseManager.getSettings(manager).set_2to3(false);
            }

            // Status "0" and status "2" each select their own constant for decryptViaManager, and
            // every other status falls through to the third constant.
            if (status.equals("0")) {
                LicenseManager.getSettings(manager).setLicense(
                        LicenseManager.decryptViaManager(manager, "5A0D2B6571B479EFE587323D1DAD00A7"));
            } else if (status.equals("2")) {
                LicenseManager.getSettings(manager).setLicense(
                        LicenseManager.decryptViaManager(manager, "9C8021D0B99284FC24F48C3352BB37DD"));
            } else {
                LicenseManager.getSettings(manager).setLicense(
                        LicenseManager.decryptViaManager(manager, "0C107967751DC875BD375D5762F73CD2"));
            }

            Log.e("ssv-net", "Successful from new server " + serverIndex + " ssv-net:" + LicenseManager.getStatusName(manager) + " type:" + status + " " + jsonString);

            if (LicenseManager.getLicenseListener(manager) != null) {
                Log.e("ssv-net", LicenseManager.getSettings(manager).getLatestSyncTime());
                LicenseManager.getLicenseListener(manager).onReceivedLicenceData(LicenseManager.getStatusName(manager));
            }
        } catch (Exception e) {
            // Any exception after parsing, including one thrown by the license listener, also
            // triggers tryNext, even if settings were already updated.
            if (nextRetryCallback != null) {
                nextRetryCallback.tryNext();
            }
        }
    }

    @Override
    public void error(String errorMessage) {
        if (nextRetryCallback != null) {
            nextRetryCallback.tryNext();
        } else if (LicenseManager.getLicenseListener(manager) != null) {
            // Without a retry callback, surface the error to the license listener.
            LicenseManager.getLicenseListener(manager).onReceivedLicenceData(errorMessage);
        }
    }
}
