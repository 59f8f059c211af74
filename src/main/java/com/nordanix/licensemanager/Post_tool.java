/*
 * Posts a device's parameter text, or asks for it back, to the first entry of the comma-separated
 * LicenseManager.SERVER_URLS. Each request carries the device id and this app's package name.
 * ResultResponseListener turns the reply into Result_listener calls, and ParameterResponseListener
 * turns it into GetParameter_listener calls.
 */
package com.nordanix.licensemanager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores and fetches a device's HVO parameter text on the licensing server.
 */
public final class Post_tool {

  public interface Result_listener {
    void get_result(boolean flag);
    void error(String e);
  }

  public interface GetParameter_listener {
    void get_parameter(boolean flag, String parameter);
    void error(String e);
  }

  public static void set_parameter(Context context, String deviceId, String parameter, Result_listener listener) {
    Map<String, String> params = new HashMap<>();
    params.put("deviceId", deviceId);
    params.put("package", context.getPackageName());
    params.put("parameter", parameter);
    new HttpPostClient().post2(LicenseManager.SERVER_URLS.split(",")[0], "set_parameter", params, new ResultResponseListener(listener));
  }

  public static void get_parameter(Context context, String deviceId, GetParameter_listener listener) {
    Map<String, String> params = new HashMap<>();
    params.put("deviceId", deviceId);
    params.put("package", context.getPackageName());
    // This request sends no parameter field, and the stored text comes back through get_parameter
    // of the listener.
    new HttpPostClient().post2(LicenseManager.SERVER_URLS.split(",")[0], "get_parameter", params, new ParameterResponseListener(listener));
  }
}
