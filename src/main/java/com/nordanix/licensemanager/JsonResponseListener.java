package com.nordanix.licensemanager;

/** Listener for JSON-based POST responses. */
public interface JsonResponseListener {
  /** Called with the string body of a successful response. */
  void onSuccess(String jsonString);
  /** Called with an error message. */
  void error(String errorMessage);
}
