/*
 * Forwards serial lookups to DeviceSerialReader, passing the callback through and returning its
 * string.
 */
package com.ixlavio.qasload;

import android.content.Context;

public class QasDeviceSnUtils {
    public static String getDeviceSerial(Context ctx, IDeviceSn onSn) {
        return DeviceSerialReader.getDeviceSerial(ctx, onSn);
    }
}
