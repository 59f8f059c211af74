/*
 * Handles the parameter server's JSON reply on the main thread, for the left set and then the port
 * set. The task reads fields from its owning CalibrationRequestTask and writes to the owner's
 * one-element arrays. Each set is split into four comma-separated fields and compared with the
 * owner's local timestamp. Depending on that comparison, it stores the string in CalibrationPrefs,
 * schedules a file download and applies the values to an ASAdjustmentView. When a set has no file
 * URL, the task may start a fallback load instead. The listener always receives the final left and
 * port states with a message.
 */
package com.ixlavio.loadparam;

import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.qas.ASAdjustmentView;
import com.ixlavio.qasload.AesDecryptUtils;
import com.ixlavio.qasload.QasLoadConstants;

import java.io.File;

import org.json.JSONObject;

public final class ParamResponseTask implements Runnable {
    /**
     * The owner supplies the context, the device serial, the listener, the local timestamps and
     * the fallback settings, and its arrays receive the new states.
     */
    final CalibrationRequestTask owner;
    final String url;
    final String response;
    /**
     * This is the position of the server chosen by CalibrationRequestTask; it selects the update
     * URL for the port fallback.
     */
    final int index;

    public ParamResponseTask(CalibrationRequestTask owner, String url, String response, int index) {
        this.owner = owner;
        this.url = url;
        this.response = response;
        this.index = index;
    }

    @Override
    public void run() {
        try {
            Log.i("qas-LoadCalibration", "url:" + url);
            Log.i("qas-LoadCalibration", "resutl:" + response);
            // A null or empty reply is reported with the states unchanged.
            if (TextUtils.isEmpty(response)) {
                if (owner.listener != null) {
                    owner.listener.loadResutl(owner.leftState[0], owner.portState[0], "find service param error");
                }
                return;
            }
            // A reply that is not valid JSON throws here and is reported from the catch block as a
            // handling error.
            JSONObject responseJsonObject = new JSONObject(response);
            // optInt returns 0 when "code" is missing, so such a reply takes the code-0 path.
            int code = responseJsonObject.optInt("code");
            if (code == 0) {
                // optJSONObject returns null when "data" is absent, and the next call then throws
                // into the catch block. optString returns "" for missing keys, so an absent
                // fileUrl skips the left branch.
                JSONObject data = responseJsonObject.optJSONObject("data");
                String paramContent = data.optString("paramContent");
                String fileUrl = data.optString("fileUrl");
                if (!TextUtils.isEmpty(fileUrl)) {
                    // Content without a comma is encrypted and is decrypted before splitting
                    String[] params = (!paramContent.contains(",") ? AesDecryptUtils.decrypt(paramContent) : paramContent).split(",");
                    // The field order is h3, v3, shift, timestamp; for example, "0.5,1.2,-0.3,200"
                    // gives h3 0.5, v3 1.2, shift -0.3 and stamp 200. Fewer than four fields, or a
                    // non-numeric field, throws into the catch block.
                    float h3Error = Float.parseFloat(params[0]);
                    float v3Error = Float.parseFloat(params[1]);
                    float shiftError = Float.parseFloat(params[2]);
                    long paramTimeStamp = Long.parseLong(params[3]);
                    Log.i("qas-LoadCalibration", "param-L_lcoal_stamp:" + owner.leftLocalStamp);
                    // A server stamp newer than the local one replaces the stored string,
                    // schedules a file download, applies the values and marks the left set
                    // applied. With a local stamp of 150, a server stamp of 200 takes this branch,
                    // and 150 or lower does not.
                    if (paramTimeStamp > owner.leftLocalStamp) {
                        CalibrationPrefs.setCalibrationParam(owner.context, paramContent);
                        CalibrationLoader.loadInBackground(fileUrl, 0);
                        ASAdjustmentView asAdjustmentView = new ASAdjustmentView(owner.context);
                        asAdjustmentView.set_all_v3_error(v3Error);
                        asAdjustmentView.set_all_h3_error(h3Error);
                        asAdjustmentView.set_all_shift_error(shiftError);
                        asAdjustmentView.set_best_adjust(0);
                        owner.leftApplied[0] = true;
                        owner.leftState[0] = 4;
                        Log.i("qas-LoadCalibration", "user_service_new_param");
                    } else {
                        // When the stamp is not newer, the server string is stored only if nothing
                        // is stored yet.
                        if (TextUtils.isEmpty(CalibrationPrefs.getCalibrationParam(owner.context))) {
                            CalibrationPrefs.setCalibrationParam(owner.context, paramContent);
                        }
                        String paramFilePath = QasLoadConstants.dataDir + "/3d_calib_param_for_unity.txt";
                        File paramFile = new File(paramFilePath);
                        // The cached file is fetched again when it is missing or its size is not
                        // exactly 20 bytes.
                        if (!paramFile.exists() || paramFile.length() != 20L) {
                            CalibrationLoader.loadInBackground(fileUrl, 0);
                        }
                    }

                    // This applies the server values only when nothing has applied the left set
                    // yet. After the newer-stamp branch the flag is already true, so the values
                    // are not applied twice.
                    if (!owner.leftApplied[0]) {
                        ASAdjustmentView asAdjustmentView = new ASAdjustmentView(owner.context);
                        asAdjustmentView.set_all_v3_error(v3Error);
                        asAdjustmentView.set_all_h3_error(h3Error);
                        asAdjustmentView.set_all_shift_error(shiftError);
                        asAdjustmentView.set_best_adjust(0);
                        owner.leftApplied[0] = true;
                        owner.leftState[0] = 4;
                        Log.i("qas-LoadCalibration", "QasLoadCalibration-L-service:ok");
                    }

                } else if (!TextUtils.isEmpty(owner.leftFallbackUrl) && owner.leftFallbackEnabled) {
                    // With no left file URL, a non-empty and enabled fallback URL starts an async
                    // load with mode 0 and the first update URL. The server index is not used
                    // here.
                    CalibrationLoader.loadAsync(owner.context, owner.deviceSn, 0, QasLoadConstants.sdkUpdateParamUrls[0], owner.leftFallbackUrl);
                }

                String paramContentP = data.optString("paramContentP");
                String fileUrlP = data.optString("fileUrlP");

                // This mirrors the left branch for the port set. It uses the _p file,
                // setCalibrationParamP, set_best_adjust_port, portApplied and portState.
                if (!TextUtils.isEmpty(fileUrlP)) {
                    String[] params = (!paramContentP.contains(",") ? AesDecryptUtils.decrypt(paramContentP) : paramContentP).split(",");
                    float h3ErrorP = Float.parseFloat(params[0]);
                    float v3ErrorP = Float.parseFloat(params[1]);
                    float shiftErrorP = Float.parseFloat(params[2]);
                    long paramTimeStampP = Long.parseLong(params[3]);
                    Log.i("qas-LoadCalibration", "param_p_lcoal_stamp:" + owner.portLocalStamp);
                    if (paramTimeStampP > owner.portLocalStamp) {
                        CalibrationPrefs.setCalibrationParamP(owner.context, paramContentP);
                        CalibrationLoader.loadInBackground(fileUrlP, 1);
                        ASAdjustmentView asAdjustmentView = new ASAdjustmentView(owner.context);
                        asAdjustmentView.set_all_v3_error(v3ErrorP);
                        asAdjustmentView.set_all_h3_error(h3ErrorP);
                        asAdjustmentView.set_all_shift_error(shiftErrorP);
                        asAdjustmentView.set_best_adjust_port(0);
                        owner.portApplied[0] = true;
                        owner.portState[0] = 4;
                        Log.i("qas-LoadCalibration", "user_service_new_param_p");
                    } else {
                        if (TextUtils.isEmpty(CalibrationPrefs.getCalibrationParamP(owner.context))) {
                            CalibrationPrefs.setCalibrationParamP(owner.context, paramContentP);
                        }

                        String paramFilePath = QasLoadConstants.dataDir + "/3d_calib_param_for_unity_p.txt";
                        File paramFile = new File(paramFilePath);
                        if (!paramFile.exists() || paramFile.length() != 20L) {
                            CalibrationLoader.loadInBackground(fileUrlP, 1);
                        }

                    }
                    if (!owner.portApplied[0]) {
                        ASAdjustmentView asAdjustmentView = new ASAdjustmentView(owner.context);
                        asAdjustmentView.set_all_v3_error(v3ErrorP);
                        asAdjustmentView.set_all_h3_error(h3ErrorP);
                        asAdjustmentView.set_all_shift_error(shiftErrorP);
                        asAdjustmentView.set_best_adjust_port(0);
                        owner.portApplied[0] = true;
                        owner.portState[0] = 4;
                        Log.i("qas-LoadCalibration", "QasLoadCalibration-url:ok");
                    }
                } else if (!TextUtils.isEmpty(owner.portFallbackUrl) && owner.portFallbackEnabled) {
                    // Unlike the left fallback, the port fallback uses the update URL at the
                    // chosen server's index.
                    CalibrationLoader.loadAsync(owner.context, owner.deviceSn, 1, QasLoadConstants.sdkUpdateParamUrls[index], owner.portFallbackUrl);
                }

                // "success" is sent even when neither set had a file URL; the states then keep
                // whatever values they held before.
                if (owner.listener != null) {
                    owner.listener.loadResutl(owner.leftState[0], owner.portState[0], "success");
                }
            } else {
                // A non-zero code is reported with the states unchanged.
                if (owner.listener != null) {
                    owner.listener.loadResutl(owner.leftState[0], owner.portState[0], "service not param data");
                }
            }
        } catch (Exception e) {
            // Any exception from parsing, decrypting or applying ends here, and the listener
            // receives the states as far as they were updated.
            LogUtils.logException(e, new StringBuilder("QasLoadCalibration-error:"), "qas-LoadCalibration");
            if (owner.listener != null) {
                owner.listener.loadResutl(owner.leftState[0], owner.portState[0], "service handler param data error");
            }
        }
    }
}
