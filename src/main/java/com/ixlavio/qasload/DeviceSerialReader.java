/*
 * Finds a device serial by trying sources in order and stopping at the first usable one. The
 * sources are the MIME type a content provider returns for a fixed URI, then Build.SERIAL, then
 * several system properties read by reflection. The last two are tried only on two named models or
 * when READ_PHONE_STATE is granted. Whatever is returned also goes to the optional callback, so
 * callers may use either.
 */
package com.ixlavio.qasload;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

public final class DeviceSerialReader {

    public static String getDeviceSerial(Context context, IDeviceSn cb) {
        String serialNumber = "";
        // A provider app may publish the serial as the MIME type of this URI
        Uri uri = Uri.parse("content://com.ssv.svvtool.param/deviceSn");
        String deviceSn = context.getContentResolver().getType(uri);
        // A null or empty type means the provider gave nothing, so the other sources are tried.
        if (!TextUtils.isEmpty(deviceSn)) {
            if (cb != null) {
                cb.onResult(deviceSn);
            }
            return deviceSn;
        }
        String model = Build.MODEL;
        // The two listed models skip the permission check. Any other device with the permission
        // denied goes straight to the end and returns the provider's null or empty value.
        if (model.equals("N16") || model.equals("JKW_N12") || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                String SERIAL = Build.SERIAL;
                // An empty or Build.UNKNOWN serial falls through to the property lookup, keeping
                // that value as the current result.
                if (!SERIAL.equals("") && !Build.UNKNOWN.equals(SERIAL)) {
                    if (cb != null) {
                        cb.onResult(SERIAL);
                    }
                    return SERIAL;
                }
                serialNumber = SERIAL;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Fall back to system properties read through the hidden SystemProperties API
                String[] keys = {"ro.snnumber", "ro.boot.serialno", "ro.serialno", "coolos.sn.md5"};
                // Keys are tried in order. A failed reflective call only skips that key, and a
                // missing property reads as empty, so the loop moves on.
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    try {
                        Class<?> systemClass = Class.forName("android.os.SystemProperties");
                        Method getStringMethod = systemClass.getMethod("get", String.class);
                        Object snDevice = getStringMethod.invoke(null, key);
                        serialNumber = snDevice.toString().trim();
                        if (!TextUtils.isEmpty(serialNumber) && !Build.UNKNOWN.equals(serialNumber)) {
                            if (cb != null) {
                                cb.onResult(serialNumber);
                            }
                            return serialNumber;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // If no key gives a value, the last trimmed property read becomes the result. If
                // every reflective call threw, the Build.SERIAL value is kept instead.
                deviceSn = serialNumber;
            } catch (Exception e) {
                deviceSn = serialNumber;
                e.printStackTrace();
            }
        }
        // The callback gets the same value that is returned here, which may be empty or null.
        if (cb != null) {
            cb.onResult(deviceSn);
        }
        return deviceSn;
    }
}
