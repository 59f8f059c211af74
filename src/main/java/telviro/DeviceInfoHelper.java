package telviro;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device identity reported by the SDK: the SDK device UUID (set by Qas3DEngineManage.initialize),
 * the user-visible device name and the model.
 */
public final class DeviceInfoHelper {

    public static String device_id = null;

    /** The SDK device UUID; before it is known, the Android id. */
    public static String getDeviceId(Context context) {
        if (device_id != null) {
            return device_id;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name != null ? name : Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
