/*
 * Requests USB device access and reports the answer through a PermissionCallback. register
 * installs PermissionReceiver for a private broadcast action; requestPermission either calls
 * onPermissionGranted straight away when access is already held, or asks UsbManager to answer with
 * a PendingIntent that broadcasts that action back to this package. The receiver reads the grant
 * flag and calls the callback, so register must run before any request whose answer is wanted, and
 * unregister removes the receiver again.
 */
package com.ixlavio.himax;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbPermissionManager {
    private Context context;
    private UsbManager usbManager;
    private PermissionCallback callback;
    /**
     * Used both as the receiver's filter and as the request intent's action; the two must match
     * for the answer to arrive.
     */
    final String permissionAction = "com.himax.USB_PERMISSION";

    private static final class PermissionReceiver extends BroadcastReceiver {
        final UsbPermissionManager manager;

        public PermissionReceiver(UsbPermissionManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action delivered to this receiver is ignored.
            if (manager.permissionAction.equals(intent.getAction())) {
                synchronized (this) {
                    // The extra UsbManager adds with the user's answer; a missing extra counts as
                    // denied.
                    if (intent.getBooleanExtra("permission", false)) {
                        if (manager.callback != null) {
                            manager.callback.onPermissionGranted();
                        }
                    } else if (manager.callback != null) {
                        manager.callback.onPermissionDenied();
                    }
                }

            }
        }
    }
    /**
     * One instance per manager, so unregister removes the same receiver that register added.
     */
    private final BroadcastReceiver receiver = new PermissionReceiver(this);

    private boolean registered = false;

    public UsbPermissionManager(Context ctx) {
        this.context = ctx;
        this.usbManager = (UsbManager) ctx.getSystemService("usb");
    }


    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public void register() {
        // The registered flag makes repeated calls do nothing.
        if (!registered && context != null) {
            IntentFilter filter = new IntentFilter(permissionAction);

            // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to this receiver.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

            registered = true;
        }
    }


    public void unregister() {
        if (registered && context != null) {

            try {
                context.unregisterReceiver(receiver);
                // Stays true when unregistering throws, as it does for a receiver the system does
                // not have registered.
                registered = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean hasPermission(UsbDevice device){
        return usbManager.hasPermission(device);
    }

    public void requestPermission(UsbDevice device) {
        // When access is already held, the callback runs on the caller's thread and no broadcast
        // follows.
        if (hasPermission(device)) {
            if (this.callback != null) {
                this.callback.onPermissionGranted();
            }
            return;
        }

        try {
            Intent permissionIntent = new Intent(permissionAction);
            // Makes the broadcast explicit to this app's own package.
            permissionIntent.setPackage(context.getPackageName());
            permissionIntent.putExtra(UsbManager.EXTRA_DEVICE, device);

            // FLAG_MUTABLE lets UsbManager add the device and grant extras to the broadcast;
            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier pending
            // request, so the newest device is carried.
            PendingIntent mPermissionIntent = android.app.PendingIntent.getBroadcast(
                context,
                0,
                permissionIntent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_MUTABLE
            );
            usbManager.requestPermission(device, mPermissionIntent);
        } catch (Exception e) {
            if (this.callback != null) {
                this.callback.onPermissionDenied();
            }
        }
    }
}
