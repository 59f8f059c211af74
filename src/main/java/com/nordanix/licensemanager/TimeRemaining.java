package com.nordanix.licensemanager;

/**
 * Represents remaining trial/license time in days, hours, and minutes.
 */

public final class TimeRemaining {
  final LicenseManager manager;
  public long days = 0, hours = 0, minutes = 0;

  /** Creates a human-readable representation of the remaining time. */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (days > 0) sb.append(days).append(" days ");
    if (hours > 0) sb.append(hours).append(" hours ");
    if (minutes > 0 || sb.length() == 0) sb.append(minutes).append(" minutes");
    return sb.toString().trim();
  }

  private TimeRemaining(LicenseManager manager) {
    this.manager = manager;
  }

  // Access constructor; the second argument is unused.
  public TimeRemaining(LicenseManager manager, LicenseSyncListener ignored) {
    this(manager);
  }
}
