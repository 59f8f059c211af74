package com.nordanix.licensemanager;

/**
 * Possible status values of the found SSV license
 */
public enum LicenseStatus {
	/**
	 * License valid and OK.
	 */
	OK,
	/**
	 * License invalid.
	 */
	NOK,
	/**
	 * License expired
	 */
	EXPIRED,
	/**
	 * Trial license
	 */
	TRIAL,
	/**
	 * Usage limit reached
	 */
	LIMITREACHED,
}
