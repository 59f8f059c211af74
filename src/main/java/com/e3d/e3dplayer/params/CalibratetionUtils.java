/*
 * Starts UnityPlayerActivity for a calibration run, passing the requested type as the
 * "calibratetionType" extra; a null or finishing activity makes the call return without starting
 * anything.
 */
package com.e3d.e3dplayer.params;

import android.app.Activity;
import android.content.Intent;

import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.unity3d.player.UnityPlayerActivity;

public class CalibratetionUtils {

    public static void openUnityCalibratetion(Activity context, String calibratetionType) {
        if (context == null || context.isFinishing()) {
            return;
        }
        AuthDeviceUtils.getAuthDeviceIdInfo();
        Intent intent = new Intent(context, UnityPlayerActivity.class);
        intent.putExtra("calibratetionType", calibratetionType);
        context.startActivity(intent);
    }
}
