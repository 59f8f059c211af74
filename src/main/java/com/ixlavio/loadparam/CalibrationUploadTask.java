/*
 * Uploads one calibration parameter string to a server together with the company id, device
 * serial, device model and orientation state. run() reads the company id through a content
 * provider, builds a JSON body and posts it as UTF-8 bytes. The server reply and any exception are
 * only logged; nothing is returned or reported to a caller.
 */
package com.ixlavio.loadparam;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.qasload.HttpUtil;

import java.util.HashMap;

import org.json.JSONObject;

public final class CalibrationUploadTask implements Runnable {
    final Context context;
    final String deviceSn;
    final int orientationState;
    final String paramContent;
    final String uploadUrl;
    /**
     * The type lookup on this content URI is used to read the company id, not a MIME type.
     */
    private static final String expandAuthority = "content://com.ssv.svvtool.param/companyId";

    public CalibrationUploadTask(Context context, String deviceSn, int orientationState, String paramContent, String uploadUrl) {
        this.context = context;
        this.deviceSn = deviceSn;
        this.orientationState = orientationState;
        this.paramContent = paramContent;
        this.uploadUrl = uploadUrl;
    }

    @Override
    public void run() {
        try {
            Uri uri = Uri.parse(expandAuthority);
            // getType can return null when no provider answers; the emptiness check below then
            // skips the upload.
            String companyId = context.getContentResolver().getType(uri);
            String deviceModel = Build.MODEL;
            // Without a company id or a device serial the upload is skipped and nothing is logged.
            if (!TextUtils.isEmpty(companyId) && !TextUtils.isEmpty(deviceSn)) {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("companyId", companyId);
                bodyJson.put("deviceSn", deviceSn);
                bodyJson.put("deviceModel", deviceModel);
                bodyJson.put("orientationState", orientationState);
                bodyJson.put("paramContent", paramContent);
                // The body is encoded explicitly as UTF-8, and the reply is decoded the same way.
                byte[] bodyByte = bodyJson.toString().getBytes("UTF-8");
                byte[] result = HttpUtil.postBytes(uploadUrl, headerMap, bodyByte);
                String response = new String(result, "UTF-8");
                Log.i("qas-LoadCalibration", "updateCalibration-result:" + response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("qas-LoadCalibration", "updateCalibration-error:" + e.getMessage());
            Log.i("qas-LoadCalibration", "updateCalibration-error:" + e.getLocalizedMessage());
        }
    }
}
