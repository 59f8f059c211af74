package com.ixlavio.qasload;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Once the device serial is known, uploads a saved calibration ("h3,v3,shift,yyyyMMddHHmm") for
 * its orientation (0 landscape, 1 portrait) to the parameter server.
 */
public final class FloatCalibSaver implements IDeviceSn {
    final float h3;
    final float v3;
    final float s3;
    final boolean isLandscape;

    public FloatCalibSaver(float h3, float v3, float s3, boolean isLandscape) {
        this.h3 = h3;
        this.v3 = v3;
        this.s3 = s3;
        this.isLandscape = isLandscape;
    }

    @Override
    public void onResult(final String deviceSn) {
        if (TextUtils.isEmpty(deviceSn)) {
            return;
        }
        final String time = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> headerMap = new HashMap<String, String>();
                    headerMap.put("Content-Type", "application/json");
                    JSONObject bodyJson = new JSONObject();
                    bodyJson.put("deviceSn", deviceSn);
                    bodyJson.put("deviceModel", Build.MODEL);
                    bodyJson.put("orientationState", isLandscape ? 0 : 1);
                    bodyJson.put("paramContent", h3 + "," + v3 + "," + s3 + "," + time);
                    byte[] result = HttpUtil.postBytes(QasLoadConstants.sdkUpdateParamUrls[0], headerMap, bodyJson.toString().getBytes("UTF-8"));
                    Log.i("qas-LoadCalibration", "saveCalibration-result:" + new String(result, "UTF-8"));
                } catch (Exception e) {
                    Log.i("qas-LoadCalibration", "saveCalibration-error:" + e.getMessage());
                }
            }
        }).start();
    }
}
