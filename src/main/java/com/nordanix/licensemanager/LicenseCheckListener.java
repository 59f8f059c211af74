/*
 * Applies a signed license reply from one of several servers. Only a reply that arrives while the
 * manager's retry count is zero or below is used, and it bumps the count so later replies are
 * dropped. The accepted reply stores the sync time, the signed value and the server index, then
 * notifies the license listener; errors and unparsable bodies are ignored.
 */
package com.nordanix.licensemanager;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

/**
 * Listener for a single license response; only the first successful response is applied.
 */
public final class LicenseCheckListener implements JsonResponseListener {

  final LicenseManager manager;
  final Date date;
  final int serverIndex;

  public LicenseCheckListener(LicenseManager manager, Date date, int serverIndex) {
    this.manager = manager;
    this.date = date;
    this.serverIndex = serverIndex;
  }

  @Override
  public void onSuccess(String jsonString) {
    // The check and increment happen before parsing, so a reply without "signatureValid" still
    // uses up the slot.
    if (LicenseManager.getRetryCount(manager) <= 0) {
      LicenseManager.incrementRetryCount(manager);
    } else {
      return;
    }

    try {
      JSONObject obj = new JSONObject(jsonString);
      String signedResponse = obj.getString("signatureValid");

      String nowStr = LicenseManager.getDateFormat(manager).format(date);
      LicenseManager.getSettings(manager).setLatestSyncTime(nowStr);
      LicenseManager.getSettings(manager).setLicense(signedResponse);
      manager.pendingIndex = serverIndex;

      Log.e("ssv-net", "Successful from " + manager.pendingIndex + "  ssv-net:" + LicenseManager.getStatusName(manager));

      if (LicenseManager.getLicenseListener(manager) != null) {
        Log.e("ssv-net", LicenseManager.getSettings(manager).getLatestSyncTime());
        LicenseManager.getLicenseListener(manager).onReceivedLicenceData(LicenseManager.getStatusName(manager));
      }
    } catch (Exception ignored) {}
  }

  @Override
  public void error(String errorMessage) {
    // Errors are ignored.
  }
}
