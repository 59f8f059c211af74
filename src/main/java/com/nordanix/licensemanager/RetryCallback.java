package com.nordanix.licensemanager;

/**
 * Callback triggered after a failed attempt to continue with a fallback/backup server.
 */
public interface RetryCallback {

  /**
   * Invoked after a failed attempt to continue with a fallback/backup server.
   */
  void tryNext();
}
