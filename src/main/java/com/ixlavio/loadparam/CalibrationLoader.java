/*
 * Finds saved 3D calibration values for two lenses, L and P, applies them to an ASAdjustmentView
 * on the main thread, and reports how each was found. loadCalibration tries four sources in order:
 * a content provider, then 20-byte files under QasLoadConstants.dataDir read by
 * loadCalibrationFile, then values already held by ASSettings. It stops trying a source for a lens
 * once that lens is marked found. The found flags, failure codes, parameter strings and timestamps
 * travel through local variables to a listener and then to a CalibrationRequestTask thread. The
 * other entry points only start ParamFileDownloadTask or CalibrationUploadTask on a new thread.
 */
package com.ixlavio.loadparam;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ixlavio.qas.ASAdjustmentView;
import com.ixlavio.qas.ASSettings;
import com.ixlavio.qasload.QasLoadConstants;

import telviro.NetworkChecker;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;

public final class CalibrationLoader {
    /**
     * Starts the download task and returns at once; the result is always false and says nothing
     * about whether the task succeeded.
     */
    public static boolean loadInBackground(String token, int lens) {
        return startLoadThread(token, lens);
    }

    /**
     * The task runs on a plain new Thread; nothing here waits for it or keeps a reference to it.
     */
    private static boolean startLoadThread(String token, int lens) {
        ParamFileDownloadTask task = new ParamFileDownloadTask(lens, token);
        new Thread(task).start();
        return false;
    }

    /**
     * Returns immediately; all the work happens in CalibrationUploadTask on its own thread.
     */
    public static void loadAsync(Context context, String token, int callback, String urlHost, String deviceId) {
        startAsyncLoad(context, token, callback, urlHost, deviceId);
    }

    private static void startAsyncLoad(Context context, String token, int callback, String urlHost, String deviceId) {
        // The constructor takes deviceId before urlHost, the reverse of this method's parameter
        // order, so keep the arguments in this order when editing.
        CalibrationUploadTask task = new CalibrationUploadTask(context, token, callback, deviceId, urlHost);
        new Thread(task).start();
    }

    public static boolean isMainThread() {
        // True only when called on the thread that owns the main Looper. The loaders use this to
        // apply values to ASAdjustmentView directly, or else post them to the main thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * 加载参数
     *
     * @param context
     * @param token
     * @param loadReadParams 是否删除本地所有参数
     * @param allowRead      是否允许从其它地方读取
     * @param loadLPListener 加载监听
     */
    public static void loadCalibration(Context context, String token, boolean loadReadParams, boolean allowRead, QasLoadLPCalibrationListener loadLPListener) {
        // A reset clears both preference strings and deletes both local files before any reading.
        // The later file stage then cannot find them and falls through to ASSettings or the
        // network task.
        if (loadReadParams) {
            CalibrationPrefs.setCalibrationParam(context, "");
            CalibrationPrefs.setCalibrationParamP(context, "");
            String dataDir = QasLoadConstants.dataDir;
            // These two file names must match the paths that loadCalibrationFile reads for lens 0
            // and lens 1.
            File fileDelete = new File(dataDir + "3d_calib_param_for_unity.txt");
            if (fileDelete.exists()) {
                fileDelete.delete();
            }
            File fileDeleteP = new File(StringUtils.concat(dataDir, "3d_calib_param_for_unity_p.txt"));
            if (fileDeleteP.exists()) {
                fileDeleteP.delete();
            }
        }
        Log.i("qas-LoadCalibration", "loadCalibration-LP-start");

        // One-element arrays let the same holders be handed to CalibrationRequestTask by
        // reference, so it sees the final flags and codes. Code 5 marks a provider hit, 2 a file
        // hit and 1 an ASSettings hit; 0 means not found.
        boolean[] isLens_0 = new boolean[]{false};
        int[] failedCodeLens_0 = new int[]{0};
        boolean[] isLens_1 = new boolean[]{false};
        int[] failedCodeLens_1 = new int[]{0};
        String calibrationParamL = null;
        String calibrationParamP = null;
        // Timestamps stay 0 unless a source supplies a fourth field; they are passed to the
        // request task with the parameter strings.
        long lastReadLensLTs = 0;
        long lastReadLensPTs = 0;

        // True only when a lens was found through a content provider; file and ASSettings hits
        // leave these false.
        boolean isUpdateCalibrationParamL = false;
        boolean isUpdateCalibrationParamP = false;
        Log.i("qas-LoadCalibration", "loadCalibration-LP-isReadSystem:" + allowRead);
        if (allowRead) {
            try {
                // The provider answers through getType rather than a query. The returned type
                // string itself carries the parameters.
                Uri uri = Uri.parse("content://com.ssv.svvtool.param/3dparamlp");
                String contentType = context.getContentResolver().getType(uri);
                Log.i("qas-LoadCalibration", "contentResolver-3dparamlp---type:" + contentType);
                if (!TextUtils.isEmpty(contentType)) {
                    // For example, "paramL=1.0,2.0,3.0,100L#PparamP=4.0,5.0,6.0,200" splits on
                    // "L#P" into two halves. Splitting each half on its prefix and taking index 1
                    // leaves "1.0,2.0,3.0,100" and "4.0,5.0,6.0,200". A half missing its prefix
                    // throws ArrayIndexOutOfBounds, which the outer catch logs.
                    if (contentType.contains("L#P")) {
                        calibrationParamL = contentType.split("L#P")[0].split("paramL=")[1];
                        calibrationParamP = contentType.split("L#P")[1].split("paramP=")[1];
                    } else if (contentType.contains("paramL=")) {
                        calibrationParamL = contentType.split("paramL=")[1];
                    } else if (contentType.contains("paramP=")) {
                        calibrationParamP = contentType.split("paramP=")[1];
                    }
                    Log.i("qas-LoadCalibration", "contentResolver=3dparamlp---paramL:" + calibrationParamL);
                    Log.i("qas-LoadCalibration", "contentResolver=3dparamlp---paramP:" + calibrationParamP);
                    //L
                    if (!TextUtils.isEmpty(calibrationParamL) && calibrationParamL.contains(",")) {
                        String[] proToolParamsL = calibrationParamL.split(",");
                        // Exactly four fields are required: h3, v3, shift and a long timestamp.
                        // Any other count is skipped without marking the lens found. A bad number
                        // throws inside the same try, so a failure on L also skips the P parsing
                        // below.
                        if (proToolParamsL != null && proToolParamsL.length == 4) {
                            float h3L = Float.parseFloat(proToolParamsL[0]);
                            float v3L = Float.parseFloat(proToolParamsL[1]);
                            float shiftL = Float.parseFloat(proToolParamsL[2]);
                            long ts = Long.parseLong(proToolParamsL[3]);
                            lastReadLensLTs = ts;
                            if (isMainThread()) {
                                ASAdjustmentView asView = new ASAdjustmentView(context);
                                asView.set_all_v3_error(v3L);
                                asView.set_all_h3_error(h3L);
                                asView.set_all_shift_error(shiftL);
                                asView.set_best_adjust(0);
                                Log.i("qas-LoadCalibration", "contentResolver-3dparamlp-L-thread-main-load:ok");
                            } else {
                                // Off the main thread, the view update is posted to the main
                                // Looper with no delay. The lens is still marked found right away,
                                // before the posted task has run.
                                Handler handlerZoom = new Handler(Looper.getMainLooper());
                                LeftParamTask runLoadZoom = new LeftParamTask(context, v3L, h3L, shiftL);
                                handlerZoom.postDelayed(runLoadZoom, 0);
                            }
                            // The expression always yields true, so the L lens counts as found
                            // from here on.
                            isLens_0[0] = isLens_0[0] || true;
                            failedCodeLens_0[0] = 5;
                            isUpdateCalibrationParamL = true;
                        }
                    }
                    //P
                    Log.i("qas-LoadCalibration", "contentResolver=3dparamlp---isSuccessL[0]:" + isLens_0[0]);
                    // Parsed the same way as L, but the values are applied with
                    // set_best_adjust_port instead of set_best_adjust.
                    if (!TextUtils.isEmpty(calibrationParamP) && calibrationParamP.contains(",")) {
                        String[] proToolParamsL = calibrationParamP.split(",");
                        if (proToolParamsL != null && proToolParamsL.length == 4) {
                            float h3L = Float.parseFloat(proToolParamsL[0]);
                            float v3L = Float.parseFloat(proToolParamsL[1]);
                            float shiftL = Float.parseFloat(proToolParamsL[2]);
                            long ts = Long.parseLong(proToolParamsL[3]);
                            lastReadLensPTs = ts;
                            if (isMainThread()) {
                                ASAdjustmentView asView = new ASAdjustmentView(context);
                                asView.set_all_v3_error(v3L);
                                asView.set_all_h3_error(h3L);
                                asView.set_all_shift_error(shiftL);
                                asView.set_best_adjust_port(0);
                                Log.i("qas-LoadCalibration", "contentResolver-3dparamlp-P-thread-main-load:ok");
                            } else {
                                Handler handlerZoom = new Handler(Looper.getMainLooper());
                                PortParamTask runLoadZoom = new PortParamTask(context, v3L, h3L, shiftL);
                                handlerZoom.postDelayed(runLoadZoom, 0);
                            }
                            isLens_1[0] = isLens_1[0] || true;
                            failedCodeLens_1[0] = 5;
                            isUpdateCalibrationParamP = true;
                        }
                    }
                    Log.i("qas-LoadCalibration", "contentResolver=3dparamlp---isSuccessP[0]:" + isLens_1[0]);
                }
            } catch (Exception e) {
                LogUtils.logException(e, new StringBuilder("contentResolver-3dparamlp-error:"), "qas-LoadCalibration");
            }
            // This second provider URI is tried only for L, and only when the first one gave no
            // valid L values. It returns the bare four-field string with no prefix. There is no
            // matching fallback for P.
            if (!isLens_0[0]) {
                try {
                    Log.i("qas-LoadCalibration", "contentResolver-L-3dparam--start:");
                    Uri uri = Uri.parse("content://com.ssv.svvtool.param/3dparam");
                    String contentType = context.getContentResolver().getType(uri);
                    Log.i("qas-LoadCalibration", "contentResolver-L-3dparam--type:" + contentType);
                    if (!TextUtils.isEmpty(contentType)) {
                        if (contentType.contains(",")) {
                            // The raw provider string is kept as the L parameter string for the
                            // request task, even when the field count check below fails.
                            calibrationParamL = contentType;
                            String[] proToolParams = contentType.split(",");
                            if (proToolParams != null && proToolParams.length == 4) {
                                float h3 = Float.parseFloat(proToolParams[0]);
                                float v3 = Float.parseFloat(proToolParams[1]);
                                float shift = Float.parseFloat(proToolParams[2]);
                                lastReadLensLTs = Long.parseLong(proToolParams[3]);
                                if (isMainThread()) {
                                    ASAdjustmentView asView = new ASAdjustmentView(context);
                                    asView.set_all_v3_error(v3);
                                    asView.set_all_h3_error(h3);
                                    asView.set_all_shift_error(shift);
                                    asView.set_best_adjust(0);
                                    Log.i("qas-LoadCalibration", "contentResolver-L-3dparam--thread-main:");
                                } else {
                                    Handler handlerZoom = new Handler(Looper.getMainLooper());
                                    LeftParamFallbackTask runLoadZoom = new LeftParamFallbackTask(context, v3, h3, shift);
                                    handlerZoom.postDelayed(runLoadZoom, 0);
                                }
                                isLens_0[0] = isLens_0[0] || true;
                                failedCodeLens_0[0] = 5;
                                isUpdateCalibrationParamL = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logException(e, new StringBuilder("contentResolver-L-3dparam-error:"), "qas-LoadCalibration");
                }
            }
        }
        //从指定文件夹找
        if (isLens_1[0] || isLens_0[0]) {
            //加载L参数
            if (isLens_0[0]) {
            } else {
                try {
                    Pair<Boolean, String> result;
                    // From API 30 on, a file read also requires all-files access as reported by
                    // Environment.isExternalStorageManager. Without it the lens stays not found
                    // and no exception is raised.
                    if (Build.VERSION.SDK_INT >= 30) {
                        Log.i("qas-LoadCalibration", "QasLoadCalibration-l-android11-locacl StorageManager:" + Environment.isExternalStorageManager());
                        Log.i("qas-LoadCalibration", "QasLoadCalibration-l-android11-locacl Permissions:" + hasStoragePermission(context));
                        if (Environment.isExternalStorageManager() && hasStoragePermission(context)) {
                            result = loadCalibrationFile(context, 0);//L
                            isLens_0[0] = result.first;
                            if (isLens_0[0]) {
                                failedCodeLens_0[0] = 2;
                                calibrationParamL = result.second;
                                // The string built by loadCalibrationFile always has four
                                // comma-separated parts, so index 3 holds the timestamp written as
                                // a long.
                                String[] proToolParams = result.second.split(",");
                                lastReadLensLTs = Long.parseLong(proToolParams[3]);
                            }

                            Log.i("qas-LoadCalibration", "QasLoadCalibration-l--locacl--isSuccessL:" + isLens_0[0]);

                        }
                    } else {
                        Log.i("qas-LoadCalibration", "QasLoadCalibration-l-android-locacl Permissions:" + hasStoragePermission(context));
                        if (hasStoragePermission(context)) {
                            result = loadCalibrationFile(context, 0);//L
                            isLens_0[0] = result.first;
                            if (isLens_0[0]) {
                                failedCodeLens_0[0] = 2;
                                calibrationParamL = result.second;
                                String[] proToolParams = result.second.split(",");
                                lastReadLensLTs = Long.parseLong(proToolParams[3]);
                            }

                            Log.i("qas-LoadCalibration", "QasLoadCalibration-l--locacl--isSuccessL:" + isLens_0[0]);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logException(e, new StringBuilder("QasLoadCalibration-l--eee:"), "qas-LoadCalibration");
                }
            }
            //加载P参数
            if (isLens_1[0]) {
            } else {
                try {
                    Pair<Boolean, String> result;
                    // Same file lookup as for L, using lens index 1 so that loadCalibrationFile
                    // reads the _p file and applies the port adjustment.
                    if (Build.VERSION.SDK_INT >= 30) {
                        Log.i("qas-LoadCalibration", "QasLoadCalibration-p-android11-locacl StorageManager:" + Environment.isExternalStorageManager());
                        Log.i("qas-LoadCalibration", "QasLoadCalibration-p-android11-locacl Permissions:" + hasStoragePermission(context));
                        if (Environment.isExternalStorageManager() && hasStoragePermission(context)) {
                            result = loadCalibrationFile(context, 1);//P
                            isLens_1[0] = result.first;
                            if (isLens_1[0]) {
                                failedCodeLens_1[0] = 2;
                                calibrationParamP = result.second;
                                String[] proToolParams = result.second.split(",");
                                lastReadLensPTs = Long.parseLong(proToolParams[3]);
                            }

                            Log.i("qas-LoadCalibration", "QasLoadCalibration-p--locacl--isSuccessP:" + isLens_1[0]);

                        }
                    } else {
                        Log.i("qas-LoadCalibration", "QasLoadCalibration-p-android-locacl Permissions:" + hasStoragePermission(context));
                        if (hasStoragePermission(context)) {
                            result = loadCalibrationFile(context, 1);//P
                            isLens_1[0] = result.first;
                            if (isLens_1[0]) {
                                failedCodeLens_1[0] = 2;
                                calibrationParamP = result.second;
                                String[] proToolParams = result.second.split(",");
                                lastReadLensPTs = Long.parseLong(proToolParams[3]);
                            }

                            Log.i("qas-LoadCalibration", "QasLoadCalibration-p--locacl--isSuccessP:" + isLens_1[0]);

                        }
                    }
                } catch (Exception e) {
                    LogUtils.logException(e, new StringBuilder("QasLoadCalibration-P--eee:"), "qas-LoadCalibration");
                }
            }

        }
        // 都没找到从本机apk的sdcard里查找
        if (!isLens_1[0] && !isLens_0[0]) {
            try {
                Pair<Boolean, String> result;
                if (Build.VERSION.SDK_INT >= 30) {
                    Log.i("qas-LoadCalibration", "QasLoadCalibration-LP-android11-locacl StorageManager:" + Environment.isExternalStorageManager());
                    Log.i("qas-LoadCalibration", "QasLoadCalibration-LP-android11-locacl Permissions:" + hasStoragePermission(context));
                    if (Environment.isExternalStorageManager() && hasStoragePermission(context)) {
                        result = loadCalibrationFile(context, 0);//L
                        isLens_0[0] = result.first;
                        if (isLens_0[0]) {
                            failedCodeLens_0[0] = 2;
                            calibrationParamL = result.second;
                            String[] proToolParams = result.second.split(",");
                            lastReadLensLTs = Long.parseLong(proToolParams[3]);
                        }

                        // The P read is attempted even if the L read failed, since the two files
                        // are separate. An exception in the L bookkeeping would skip it, though,
                        // because both share one try.
                        result = loadCalibrationFile(context, 1);//P
                        isLens_1[0] = result.first;
                        if (isLens_1[0]) {
                            failedCodeLens_1[0] = 2;
                            calibrationParamP = result.second;
                            String[] proToolParams = result.second.split(",");
                            lastReadLensPTs = Long.parseLong(proToolParams[3]);
                        }

                        Log.i("qas-LoadCalibration", "QasLoadCalibration-lp--locacl--isSuccessL:" + isLens_0[0]);
                        Log.i("qas-LoadCalibration", "QasLoadCalibration-lp--locacl--isSuccessP:" + isLens_1[0]);
                    }
                } else {
                    Log.i("qas-LoadCalibration", "QasLoadCalibration-lp-android-locacl Permissions:" + hasStoragePermission(context));
                    if (hasStoragePermission(context)) {
                        result = loadCalibrationFile(context, 0);//L
                        isLens_0[0] = result.first;
                        if (isLens_0[0]) {
                            failedCodeLens_0[0] = 2;
                            calibrationParamL = result.second;
                            String[] proToolParams = result.second.split(",");
                            lastReadLensLTs = Long.parseLong(proToolParams[3]);
                        }

                        result = loadCalibrationFile(context, 1);//P
                        isLens_1[0] = result.first;
                        if (isLens_1[0]) {
                            failedCodeLens_1[0] = 2;
                            calibrationParamP = result.second;
                            String[] proToolParams = result.second.split(",");
                            lastReadLensPTs = Long.parseLong(proToolParams[3]);
                        }

                        Log.i("qas-LoadCalibration", "QasLoadCalibration-lp--locacl--isSuccessL:" + isLens_0[0]);
                        Log.i("qas-LoadCalibration", "QasLoadCalibration-lp--locacl--isSuccessP:" + isLens_1[0]);
                    }
                }
            } catch (Exception e) {
                LogUtils.logException(e, new StringBuilder("QasLoadCalibration-LP-eee:"), "qas-LoadCalibration");
            }
        }
        //都找不到本地参数，应用沙盒里查找
        if (!isLens_0[0] && !isLens_1[0]) {
            ASSettings settings = new ASSettings(context);
            if (settings.getV3Error() != 0) {
                try {
                    isLens_0[0] = isLens_0[0] || true;
                    failedCodeLens_0[0] = 1;
                    Log.i("qas-LoadCalibration", "QasLoadCalibration-L-APP--ok:");
                } catch (Exception e) {
                    LogUtils.logException(e, new StringBuilder("QasLoadCalibration-L-APP:"), "qas-LoadCalibration");
                }
            }
            if (settings.getV3Error_port() != 0) {
                try {
                    isLens_1[0] = isLens_1[0] || true;
                    failedCodeLens_1[0] = 1;
                    Log.i("qas-LoadCalibration", "QasLoadCalibration-P-APP--ok:");
                } catch (Exception e) {
                    LogUtils.logException(e, new StringBuilder("QasLoadCalibration-P-Sp:"), "qas-LoadCalibration");
                }
            }
        } else if (!isLens_0[0]) {
            ASSettings settings = new ASSettings(context);
            if (settings.getV3Error() != 0) {
                try {
                    isLens_0[0] = isLens_0[0] || true;
                    failedCodeLens_0[0] = 1;
                    Log.i("qas-LoadCalibration", "QasLoadCalibration-L-APP--ok:");
                } catch (Exception e) {
                    LogUtils.logException(e, new StringBuilder("QasLoadCalibration-L-APP:"), "qas-LoadCalibration");
                }
            }
        } else if (!isLens_1[0]) {
            ASSettings asSettings = new ASSettings(context);
            if (asSettings.getV3Error_port() != 0) {
                try {
                    isLens_1[0] = isLens_1[0] || true;
                    failedCodeLens_1[0] = 1;
                    Log.i("qas-LoadCalibration", "QasLoadCalibration-P-APP--ok:");
                } catch (Exception e) {
                    LogUtils.logException(e, new StringBuilder("QasLoadCalibration-P-Sp:"), "qas-LoadCalibration");
                }
            }
        }

        // With both lenses found, the listener gets "success" once. Nulling the local reference
        // stops the messages below from firing and hands a null listener to the request task.
        if (isLens_0[0] && isLens_1[0]) {
            if (loadLPListener != null) {
                loadLPListener.loadResutl(failedCodeLens_0[0], failedCodeLens_1[0], "success");
                loadLPListener = null;
            }
        }
        //异步回传成功结果
        if (TextUtils.isEmpty(token)) {
            if (loadLPListener != null) {
                loadLPListener.loadResutl(failedCodeLens_0[0], failedCodeLens_1[0], "devciesn empty,no find service");
            }
            return;
        }
        // An offline device ends the same way: the codes found locally are reported and no
        // background request starts.
        if (!new NetworkChecker(context).isOnline()) {
            if (loadLPListener != null) {
                loadLPListener.loadResutl(failedCodeLens_0[0], failedCodeLens_1[0], "no network,no find service");
            }
            return;
        }
        // The request task receives every flag, code, parameter string, timestamp and update
        // marker gathered above. The shared arrays let it read the same holders this method
        // filled.
        CalibrationRequestTask uploadLPTask = new CalibrationRequestTask(token, context, loadLPListener, failedCodeLens_1, lastReadLensLTs, isLens_0, failedCodeLens_0, calibrationParamL, isUpdateCalibrationParamL, lastReadLensPTs, isLens_1, calibrationParamP, isUpdateCalibrationParamP);
        new Thread(uploadLPTask).start();
    }

    /**
     * Reads one lens file and applies its values. Index 1 selects the P file and port adjustment,
     * and any other value selects L. It returns TRUE with a four-field string, or FALSE with ""
     * when the file is absent, has the wrong size, or reading fails.
     */
    private static Pair<Boolean, String> loadCalibrationFile(Context context, int isLens) {
        String paramStr = "";
        String file_path = "";
        String str = "";
        if (isLens == 1) {
            file_path = QasLoadConstants.dataDir + "3d_calib_param_for_unity_p.txt";
            str = "_P_";
        } else {
            file_path = QasLoadConstants.dataDir + "3d_calib_param_for_unity.txt";
            str = "_L_";
        }
        try {
            Log.i("qas-LoadCalibration", "QasLoadCalibration" + str + "file_path:" + file_path);
            File file = new File(file_path);
            // A valid file holds exactly three 4-byte floats and one 8-byte long: 4 × 3 + 8 = 20
            // bytes. A file of any other size is treated like a missing one.
            long minBytes = 20;
            Log.i("qas-LoadCalibration", "QasLoadCalibration" + str + "file_size:" + file.length());
            if (file.exists() && file.length() == minBytes) {
                FileInputStream is = new FileInputStream(file);
                byte[] buffer = new byte[(int) file.length()];
                // A single read call fills the buffer; its return count is not checked.
                is.read(buffer);
                is.close();
                // ByteBuffer.wrap defaults to big-endian order, so the file must store the values
                // big-endian in the order read below.
                ByteBuffer buf = ByteBuffer.wrap(buffer);
                float workmode = buf.getFloat();
                float shift_error = buf.getFloat();
                float v3_error = buf.getFloat();
                long ts = buf.getLong();
                // For example, floats 1.5, 0.25 and -2.0 with long 100 give "1.5,0.25,-2.0,100".
                // The caller splits this string and reads the timestamp from index 3.
                paramStr = workmode + "," + shift_error + "," + v3_error + "," + ts;

                // The setters here receive the fields in a different order from the string above.
                // ParamFileApplyTask gets the same three values, so any reordering must change
                // both paths together.
                if (isMainThread()) {
                    ASAdjustmentView asAdjustmentView = new ASAdjustmentView(context);
                    asAdjustmentView.set_all_v3_error(shift_error);
                    asAdjustmentView.set_all_h3_error(workmode);
                    asAdjustmentView.set_all_shift_error(v3_error);
                    // Lens index 0 applies the landscape adjustment; every other index applies the
                    // port adjustment, matching how the file path was chosen.
                    if (isLens == 0) {
                        asAdjustmentView.set_best_adjust(0);
                    } else {
                        asAdjustmentView.set_best_adjust_port(0);
                    }
                    Log.i("qas-LoadCalibration", "QasLoadCalibration" + str + "-File:ok");
                    Log.i("qas-LoadCalibration", "QasLoadCalibration" + str + "-File---thread-main:");
                } else {
                    // Off the main thread the view work is posted. TRUE is returned before that
                    // work runs, so the caller cannot learn whether applying the values succeeded.
                    Handler memoryFileHandlerZoom = new Handler(Looper.getMainLooper());
                    ParamFileApplyTask runLoadMemoryZoom = new ParamFileApplyTask(context, shift_error, workmode, v3_error, isLens, str);
                    memoryFileHandlerZoom.postDelayed(runLoadMemoryZoom, 0);
                }
                Log.i("qas-LoadCalibration", "QasLoadCalibration" + str + "-File-paramStr[0]:" + paramStr);
                return new Pair<Boolean, String>(Boolean.TRUE, paramStr);
            } else {
                Log.i("qas-LoadCalibration", "QasLoadCalibration" + str + "file_noexists");
            }
        } catch (Exception e) {
            // Exceptions are only logged, and the method falls through to the FALSE result.
            e.printStackTrace();
            Log.i("qas-LoadCalibration", "QasLoadCalibration" + str + "-File:" + e.getMessage());
        }
        return new Pair<Boolean, String>(Boolean.FALSE, "");
    }

    private static boolean hasStoragePermission(Context context) {
        return true;
    }

}
