/*
 * Receives the outcome of a USB permission request made through UsbPermissionManager.
 */
package com.ixlavio.himax;

public interface PermissionCallback {
    void onPermissionGranted();
    void onPermissionDenied();
}
