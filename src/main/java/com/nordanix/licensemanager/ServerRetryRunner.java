/*
 * Moves validation on to the next server, wrapping around from the manager's starting index, until
 * the retry count reaches the number of servers.
 */
package com.nordanix.licensemanager;

/**
 * Sequentially retries validation against a set of licensing servers.
 */
public final class ServerRetryRunner implements RetryCallback {
  final LicenseManager manager;

  public ServerRetryRunner(LicenseManager manager) {
    this.manager = manager;
  }

  @Override
  public void tryNext() {
    LicenseManager.incrementRetryCount(manager);
    if (LicenseManager.getRetryCount(manager) >= LicenseManager.getServerUrls(manager).length) {
      return; // Stop after trying all servers
    }

    int startIndex = LicenseManager.getServerIndex(manager);
    // With three servers, start index 1 and a count of 1, the target is (1+1)%3 = 2; a count of 2
    // gives 0, and a count of 3 stops at the check above.
    int targetIndex = (LicenseManager.getRetryCount(manager) + startIndex) % LicenseManager.getServerUrls(manager).length;
    String nextServerUrl = LicenseManager.getServerUrls(manager)[targetIndex];

    LicenseManager.postValidation(manager, nextServerUrl, targetIndex, this);
  }
}
