/*
 * Reduces a reply to a boolean: status "0" means true and any other status false, while unparsable
 * JSON or a missing "status" key goes to the listener's error with the exception text.
 */
package com.nordanix.licensemanager;

import org.json.JSONObject;

/**
 * A JsonResponseListener that forwards result status as boolean.
 */
public final class ResultResponseListener implements JsonResponseListener {

  final Post_tool.Result_listener rListener;

  public ResultResponseListener(Post_tool.Result_listener resultListener) {
    this.rListener = resultListener;
  }

  @Override
  public void onSuccess(String jsonString) {
    try {
      JSONObject jObject = new JSONObject(jsonString);
      String status = jObject.getString("status");
      // The comparison is exact, so "00" or " 0" report false.
      if (status.equals("0")) {
        if (rListener != null) {
          rListener.get_result(true);
        }
      } else {
        if (rListener != null) {
          rListener.get_result(false);
        }
      }
    } catch (Exception e) {
      // Malformed responses are reported as errors.
      if (rListener != null) {
        rListener.error(e.toString());
      }
    }
  }

  @Override
  public void error(String errorMessage) {
    // Transport errors are passed through unchanged.
    if (rListener != null) {
      rListener.error(errorMessage);
    }
  }
}
