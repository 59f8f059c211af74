/*
 * Turns an activation reply into a success flag and message for the callback: a body whose
 * "status" is "0" reports success, any other status reports failure, and transport errors or
 * unparsable bodies report failure with their message.
 */
package com.nordanix.licensemanager;

import org.json.JSONObject;

/**
 * Listener that parses GET-based activation JSON responses and maps server
 * status into callback results.
 */
public final class ActivationResponseListener implements ResponseListener {
  final MembraneActivator.ActivationCallback callback;

  public ActivationResponseListener(MembraneActivator.ActivationCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onSuccess(String jsonString) {
    try {
      JSONObject obj = new JSONObject(jsonString);
      String status = obj.getString("status");
      String message = obj.getString("message");

      if (status.equals("0")) {
        callback.onResult(true, message);
      } else {
        callback.onResult(false, message);
      }
    } catch (Exception e) {
      if (callback != null) {
        callback.onResult(false, e.getMessage());
      }
    }
  }

  @Override
  public void error(String errorMessage) {
    if (callback != null) {
      callback.onResult(false, errorMessage);
    }
  }
}
