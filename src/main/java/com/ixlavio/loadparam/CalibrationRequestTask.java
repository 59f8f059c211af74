/*
 * Asks a parameter server for this device's calibration data on a worker thread, then hands the
 * reply to the main thread. run() probes each test URL in turn and posts the device serial to the
 * parameter URL at the same position. The reply goes to ParamResponseTask on the main looper,
 * which reads this object's fields and writes into its one-element arrays. Request failures are
 * reported through ReportRequestErrorTask.
 */
package com.ixlavio.loadparam;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.qasload.HttpUtil2;
import com.ixlavio.qasload.QasLoadConstants;

import org.json.JSONObject;

/**
 * Instances are passed as the owner of ParamResponseTask and ReportRequestErrorTask, which read
 * every field below.
 */
public final class CalibrationRequestTask implements Runnable {
    final String deviceSn;
    final Context context;
    final QasLoadLPCalibrationListener listener;
    /**
     * The int[] and boolean[] fields are one-element holders: ParamResponseTask writes index 0, so
     * any holder of the same arrays sees the new state.
     */
    final int[] portState;
    final long leftLocalStamp;
    final boolean[] leftApplied;
    final int[] leftState;
    final String leftFallbackUrl;
    final boolean leftFallbackEnabled;
    final long portLocalStamp;
    final boolean[] portApplied;
    final String portFallbackUrl;
    final boolean portFallbackEnabled;

    public CalibrationRequestTask(String deviceSn, Context context, QasLoadLPCalibrationListener listener, int[] portState, long leftLocalStamp, boolean[] leftApplied, int[] leftState, String leftFallbackUrl, boolean leftFallbackEnabled, long portLocalStamp, boolean[] portApplied, String portFallbackUrl, boolean portFallbackEnabled) {
        this.deviceSn = deviceSn;
        this.context = context;
        this.listener = listener;
        this.portState = portState;
        this.leftLocalStamp = leftLocalStamp;
        this.leftApplied = leftApplied;
        this.leftState = leftState;
        this.leftFallbackUrl = leftFallbackUrl;
        this.leftFallbackEnabled = leftFallbackEnabled;
        this.portLocalStamp = portLocalStamp;
        this.portApplied = portApplied;
        this.portFallbackUrl = portFallbackUrl;
        this.portFallbackEnabled = portFallbackEnabled;
    }

    @Override
    public void run() {
        try {

            // Use the first server whose test endpoint answers with "data":true
            int index = 0;
            // Probes the servers in order and stops at the first whose reply contains "data":true;
            // a null or empty reply moves on to the next one.
            for (String url : QasLoadConstants.paramTestUrls) {
                String testJson = HttpUtil2.sendGet(url, "");
                Log.i("qas-LoadCalibration", "testJson:" + testJson);
                if (!TextUtils.isEmpty(testJson) && testJson.contains("\"data\":true")) {
                    break;
                }
                index++;
            }
            // The two URL arrays are paired by position, so the index of the answering test URL
            // selects its matching parameter URL.
            String url = QasLoadConstants.paramByDeviceSnUrls[index];
            JSONObject requestJsonObject = new JSONObject();
            requestJsonObject.put("deviceSn", deviceSn);
            String response = HttpUtil2.sendPost(url, requestJsonObject.toString());
            // The response is handled on the main looper, and index goes along so the port
            // fallback can pick the matching update URL.
            new Handler(context.getMainLooper()).post(new ParamResponseTask(this, url, response, index));
        } catch (Exception e) {
            LogUtils.logException(e, new StringBuilder("QasLoadCalibration-error:"), "qas-LoadCalibration");
            // ReportRequestErrorTask calls the listener without a null check, so it is posted only
            // when a listener exists.
            if (listener != null) {
                new Handler(context.getMainLooper()).post(new ReportRequestErrorTask(this));
            }
        }
    }
}
