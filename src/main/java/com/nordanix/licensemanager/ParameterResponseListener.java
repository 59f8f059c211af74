/*
 * Forwards a parameter reply as a flag and a string: status "0" yields true with the "parameter"
 * field, and any other status yields false with the "message" field.
 */
package com.nordanix.licensemanager;

import org.json.JSONObject;

/**
 * A JsonResponseListener that forwards parameter values as String.
 */
public final class ParameterResponseListener implements JsonResponseListener {

  final Post_tool.GetParameter_listener pListener;

  public ParameterResponseListener(Post_tool.GetParameter_listener parameterListener) {
    this.pListener = parameterListener;
  }

  @Override
  public void onSuccess(String jsonString) {
    try {
      JSONObject jObject = new JSONObject(jsonString);
      String status = jObject.getString("status");
      String parameter = "";
      // For {"status":"0","parameter":"abc"} this calls get_parameter(true, "abc"); with no
      // listener the fields are never read, so a missing field raises no error.
      if (status.equals("0")) {
        if (pListener != null) {
          parameter = jObject.getString("parameter");
          pListener.get_parameter(true, parameter);
        }
      } else {
        if (pListener != null) {
          parameter = jObject.getString("message");
          pListener.get_parameter(false, parameter);
        }
      }
    } catch (Exception e) {
      // Malformed responses are reported as errors.
      if (pListener != null) {
        // toString keeps the exception class name in the reported text.
        pListener.error(e.toString());
      }
    }
  }

  @Override
  public void error(String errorMessage) {
    if (pListener != null) {
      pListener.error(errorMessage);
    }
  }
}
