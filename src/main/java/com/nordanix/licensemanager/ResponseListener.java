package com.nordanix.licensemanager;

/** Listener for generic GET responses. */
public interface ResponseListener {
  /** Called with the string body of a successful response. */
  void onSuccess(String jsonString);
  /** Called with an error message. */
  void error(String errorMessage);
}
