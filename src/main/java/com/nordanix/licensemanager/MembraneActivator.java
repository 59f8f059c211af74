/*
 * Sends the membrane serial and device id as GET parameters to the "activate" action of the first
 * entry of the comma-separated LicenseManager.SERVER_URLS, and ActivationResponseListener passes
 * the outcome to the callback.
 */
package com.nordanix.licensemanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Activates a membrane (lens film) serial on the licensing server.
 */
public final class MembraneActivator {

  public interface ActivationCallback {
    void onResult(boolean success, String message);
  }

  public static void activate(String membraneSn, String deviceId, ActivationCallback callback) {
    Map<String, String> params = new HashMap<>();
    params.put("membraneSn", membraneSn);
    params.put("deviceId", deviceId);
    new HttpGetClient().get2(LicenseManager.SERVER_URLS.split(",")[0], "activate", params, new ActivationResponseListener(callback));
  }
}
