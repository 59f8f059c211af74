/*
 * Picks a calibration parameter set for the current device, starts the 3D engine SDK with it and
 * records the load result for the rest of the app. initParam resolves a parameter id from the
 * saved device config or by matching Build.MODEL, and turns its value into either a file or raw
 * resource ids. It hands these to Qas3DEngineSDK.initLP with a listener that stores the statuses
 * in AppE3D fields and preferences and posts RefreshParamsEvent. The save methods write a 20-byte
 * record of three floats and a minute stamp to a landscape or portrait file, optionally also under
 * a subfolder named by the device serial. getFileCalibrationLoadParam reads saved parameters back
 * from a content provider, those files or E3DParamSPUtils, in that order of preference.
 */
package com.e3d.e3dplayer.params;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.device.E3DDeviceConfig;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.event.RefreshParamsEvent;
import com.pelvevik.base.utitls.SPUtils;
import com.ixlavio.qas.ASAdjustmentView;
import com.ixlavio.qas.Camera_helper;
import com.ixlavio.qasload.IDeviceSn;
import com.ixlavio.qasload.Qas3DEngineSDK;
import com.ixlavio.qasload.QasDeviceSnUtils;
import com.ixlavio.qasload.QasLoadLPListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Triple;

import org.greenrobot.eventbus.EventBus;

/**
 * 根据机型加载并保存校准参数
 */
public class E3DParamsManage {

    /**
     * Landscape file name; fileNameP below is the portrait counterpart, and both names are used in
     * the base folder and in the serial subfolders.
     */
    public static final String fileName = "3d_calib_param_for_unity.txt";

    public static final String fileNameP = "3d_calib_param_for_unity_p.txt";

    /**
     * Not final, so the folder that every save and read below uses can be reassigned at run time.
     */
    public static String PARA_FILE_SAVE_PATH = E3DConstant.BASE_PATH + "/" + Environment.DIRECTORY_DOCUMENTS + "/SSV3dData";

    /**
     * Set before registering, so a second initParam call skips registration; nothing shown ever
     * resets it.
     */
    private static boolean unityLifecycleRegistered;

    public static void initParam(Context context, boolean appIsOrientationHorizontal) {

        //先注册unity生命周期（只注册一次，重复初始化不再叠加回调）
        if (!unityLifecycleRegistered) {
            unityLifecycleRegistered = true;
            new UnityParam().registerActivityLifecycle();
        }

        String phoneMode = Build.MODEL;
        Log.e("e3d-dev", "phoneMode == " + phoneMode);
        E3DDeviceConfig deviceConfig = E3DDeviceUtils.getDeviceConfig();
        // A non-empty display id means an earlier run already chose a parameter set, so the model
        // search is skipped and only the value is looked up by name.
        String paramId = deviceConfig.getDisplay();
        String valueParam = "";
        if (TextUtils.isEmpty(paramId)) {
            //未保存显示参数时按机型匹配，最后一个匹配的参数生效
            paramId = "";
            for (ParamModel paramModel : ParamConstant.getParamLists()) {
                String models = paramModel.models;
                if (!TextUtils.isEmpty(models)) {
                    String[] modelsArrays = models.split(",");
                    if (modelsArrays.length > 0) {
                        List<String> modelLists = Arrays.asList(modelsArrays);
                        for (String model : modelLists) {
                            // Matches on equality or on prefix: with models "A1,B2" and
                            // Build.MODEL "B2-X", entry B2 matches by prefix. The break leaves
                            // only this inner loop, so later list entries can still replace
                            // paramId and valueParam.
                            if (model.equals(phoneMode) || phoneMode.startsWith(model)) {
                                paramId = paramModel.name;
                                valueParam = paramModel.value;
                                break;
                            }
                        }
                    }
                }
            }
            // Saved even when empty; an empty id sends the next launch through the model search
            // again, while a found id is reused from then on.
            deviceConfig.setDisplay(paramId);
            E3DDeviceUtils.setDeviceConfig(deviceConfig);
        } else {
            for (ParamModel paramModel : ParamConstant.getParamLists()) {
                if (paramId.equals(paramModel.name)) {
                    valueParam = paramModel.value;
                    break;
                }
            }
        }
        Log.i("qas-result", "==========valueParam===" + valueParam);
        File paramFileL = null;
        int rawParamIdL = -1;
        int rawParamIdP = -1;
        // An empty value leaves the file null and both raw ids at -1, and the SDK is still started
        // below with those ids.
        if (!TextUtils.isEmpty(valueParam)) {
            // A value under BASE_PATH is a file path; like a single raw name, it sets only
            // landscape.
            if (valueParam.startsWith(E3DConstant.BASE_PATH)) {
                paramFileL = new File(valueParam);
            } else {
                String[] params = valueParam.split(",");
                // getIdentifier returns 0 for a name it cannot find. With one name the portrait id
                // stays -1; with three or more names neither branch runs and both ids stay -1.
                if (params.length == 1) {
                    rawParamIdL = AppE3D.getInstance().getResources()
                            .getIdentifier(params[0], "raw", AppE3D.getInstance().getPackageName());
                }
                if (params.length == 2) {
                    rawParamIdL = AppE3D.getInstance().getResources()
                            .getIdentifier(params[0], "raw", AppE3D.getInstance().getPackageName());
                    rawParamIdP = AppE3D.getInstance().getResources()
                            .getIdentifier(params[1], "raw", AppE3D.getInstance().getPackageName());
                }
            }
        }

        Log.i("qas-result", "==========qascLRawId===" + rawParamIdL);
        Log.i("qas-result", "==========qascPRawId===" + rawParamIdP);
        // Built here but run by the SDK when loading ends. Each run overwrites the AppE3D status
        // fields and the four preference flags, then posts RefreshParamsEvent so observers can
        // reread them.
        QasLoadLPListener qasLoadLPListener = new QasLoadLPListener() {
            @Override
            public void loadResutl(Qas3DEngineSDK.Qas3DEngine status,
                                   String sdkStatus,
                                   int qascStatusL,
                                   int qascStatusP,
                                   String qascMsg,
                                   int paramStatusL,
                                   int paramStatusP,
                                   String paramMsg) {
                //加载完成后初始化2D转3D
                AppE3D.getApp().init_2d_to_3d();

                //加载完成，相机加载
                E3DParamsManage.initCameraConfig();
                //初始化结果保存下
                AppE3D.sdkStatus = sdkStatus;
                AppE3D.status = status;
                AppE3D.qascStatusL = qascStatusL;
                AppE3D.qascStatusP = qascStatusP;
                AppE3D.paramStatusL = paramStatusL;
                AppE3D.paramStatusP = paramStatusP;

                Log.i("qas-result", "==========sdkStatus===" + sdkStatus);
                Log.i("qas-result", "==========qascStatusL===" + qascStatusL);
                Log.i("qas-result", "==========qascStatusP===" + qascStatusP);
                Log.i("qas-result", "==========paramStatusL===" + paramStatusL);
                Log.i("qas-result", "==========paramStatusP===" + paramStatusP);
                Log.i("qas-result", "==========qascMsg===" + qascMsg);
                Log.i("qas-result", "==========paramMsg===" + paramMsg);

                //横屏离线签名加密状态显示
                if (status == Qas3DEngineSDK.Qas3DEngine.SUCCESS && qascStatusL != 0) {
                    AppE3D.isLoadQascL = true;
                } else {
                    AppE3D.isLoadQascL = false;
                }

                //竖屏离线签名加密状态显示
                if (status == Qas3DEngineSDK.Qas3DEngine.SUCCESS && qascStatusP != 0) {
                    AppE3D.isLoadQascP = true;
                } else {
                    AppE3D.isLoadQascP = false;
                }

                //回显示加载状态
                SPUtils.put(AppE3D.getInstance(), "LOADQASCSUCCESS_L", AppE3D.isLoadQascL);
                SPUtils.put(AppE3D.getInstance(), "LOADQASCSUCCESS_P", AppE3D.isLoadQascP);

                //横屏参数设置check状态显示
                if (paramStatusL != 0) {
                    SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", true);
                } else {
                    SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false);
                }

                //竖屏参数设置check状态显示
                if (paramStatusP != 0) {
                    SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", true);
                } else {
                    SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", false);
                }
                EventBus.getDefault().post(new RefreshParamsEvent());
            }
        };
        // Defaults to true when the key has never been written.
        boolean isReadSystemParam = (boolean) SPUtils.get(AppE3D.getInstance(),
                "isReadSystemParam", true);
        //初始化Unity相关的参数
        UnityParam.untiyParamHandler();

        Log.i("qas-result", "==========isReadSystemParam===" + isReadSystemParam);
        String token = context.getString(R.string.sdk_token);
        // A file path value passes null for the portrait side; otherwise both raw ids go in, -1
        // where no name was given.
        if (paramFileL != null) {
            Qas3DEngineSDK.initLP(context, paramFileL, null, appIsOrientationHorizontal, isReadSystemParam, token, qasLoadLPListener);
        } else {
            Qas3DEngineSDK.initLP(context, rawParamIdL, rawParamIdP, appIsOrientationHorizontal, isReadSystemParam, token, qasLoadLPListener);
        }
    }

    //初始化相机相关的配置
    private static void initCameraConfig() {
        String phoneMode = Build.MODEL;
        //是否是灰度相机 false 彩色 true 灰色
        Camera_helper.is_gray_image = false;
        Camera_helper.enable_leris = true;
        Camera_helper.currentType = Camera_helper.DetectionType.KYLE_IR;
        // Only models whose name contains this token change the camera index; others keep whatever
        // index Camera_helper already held.
        if (phoneMode.contains("aiot8893p1_64_bsp")) {
            Camera_helper.select_camera_index = 2;
        }
    }


    /**
     * @param ps             校准参数
     * @param calibration    true 同时保存到设备序列号目录
     * @param isOrientation  true :横屏 false:竖屏
     * @desc 保存校准参数文件
     */
    public static boolean saveCalibrationFile(ASAdjustmentView.Adjust_Parameter ps, boolean calibration, boolean isOrientation) {
        byte[] unityParameterBytes = getUnityParameterBytes(ps);
        File destDir = new File(PARA_FILE_SAVE_PATH);
        boolean isSaveSuccess = false;
        try {
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            File file = null;
            if (isOrientation) {
                file = new File(PARA_FILE_SAVE_PATH, fileName);
            } else {
                file = new File(PARA_FILE_SAVE_PATH, fileNameP);
            }
            // The old file is deleted and recreated, so the new record never mixes with old bytes;
            // a failure anywhere in the try leaves isSaveSuccess false and skips the preference
            // flag.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(unityParameterBytes);
            }
            isSaveSuccess = true;
            if (isOrientation) {
                // Marks the side as calibrated, the same flag the SDK listener sets from
                // paramStatusL.
                SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", true);
            } else {
                SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The serial-folder copy runs even when the main save failed, and its outcome is not part
        // of the return value.
        if (calibration) {
            saveCalibrationFolder(ps, isOrientation);
        }
        return isSaveSuccess;
    }

    /**
     * @param unityParameterBytes 校准参数数据
     * @param calibration         true 同时保存到设备序列号目录
     * @param isOrientation       true :横屏 false:竖屏
     * @desc 保存校准参数文件
     */
    public static boolean saveCalibrationFile(byte[] unityParameterBytes, boolean calibration, boolean isOrientation) {
        // Same steps as the overload above, but the given bytes are written as they are without a
        // length check; getFileCalibrationLoadParam only reads files of exactly 20 bytes.
        File destDir = new File(PARA_FILE_SAVE_PATH);
        boolean isSaveSuccess = false;
        try {
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            File file = null;
            if (isOrientation) {
                file = new File(PARA_FILE_SAVE_PATH, fileName);
            } else {
                file = new File(PARA_FILE_SAVE_PATH, fileNameP);
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(unityParameterBytes);
            }
            isSaveSuccess = true;
            if (isOrientation) {
                SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", true);
            } else {
                SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (calibration) {
            saveCalibrationFolder(unityParameterBytes, isOrientation);
        }
        return isSaveSuccess;
    }

    /**
     * @desc 保存校准参数到指定的目录中
     */
    public static boolean saveCalibrationFolder(ASAdjustmentView.Adjust_Parameter ps, boolean isOrientation) {
        // The serial arrives in a callback, so the write happens whenever onResult runs, and the
        // method returns true before that, whatever the outcome.
        QasDeviceSnUtils.getDeviceSerial(AppE3D.getInstance(), new IDeviceSn() {
            @Override
            public void onResult(String sn) {
                // The bytes and their stamp are built inside the callback, so the stamp can differ
                // by a minute from the one in the main file.
                byte[] unityParameterBytes = getUnityParameterBytes(ps);
                // Each serial gets its own subfolder; for serial S the landscape file is
                // PARA_FILE_SAVE_PATH/S/3d_calib_param_for_unity.txt.
                String filePath = PARA_FILE_SAVE_PATH + "/" + sn;
                File destDir = new File(filePath);
                try {
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }
                    File file = null;
                    if (isOrientation) {
                        file = new File(filePath, fileName);
                    } else {
                        file = new File(filePath, fileNameP);
                    }
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(unityParameterBytes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }


    /**
     * @desc 保存校准参数到指定的目录中
     */
    public static boolean saveCalibrationFolder(byte[] unityParameterBytes, boolean isOrientation) {
        // Same callback flow as the overload above, with caller-supplied bytes written unchanged
        // into the serial subfolder.
        QasDeviceSnUtils.getDeviceSerial(AppE3D.getInstance(), new IDeviceSn() {
            @Override
            public void onResult(String sn) {
                String filePath = PARA_FILE_SAVE_PATH + "/" + sn;
                File destDir = new File(filePath);
                try {
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }
                    File file = null;
                    if (isOrientation) {
                        file = new File(filePath, fileName);
                    } else {
                        file = new File(filePath, fileNameP);
                    }
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(unityParameterBytes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    private static byte[] getUnityParameterBytes(ASAdjustmentView.Adjust_Parameter ps) {
        float disparity = ps.h3error;
        float parallax = ps.v3error;
        float shiftError = ps.shift_error;
        // Formats the current minute as yyyyMMddHHmm and parses it to a 12-digit long, well within
        // long range.
        long date = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date()));
        // 20 bytes is three 4-byte floats plus one 8-byte long, in ByteBuffer's default big-endian
        // order; the reader depends on this exact size and order.
        ByteBuffer byteBuffer = ByteBuffer.allocate(20);
        byteBuffer.putFloat(disparity);
        byteBuffer.putFloat(parallax);
        byteBuffer.putFloat(shiftError);
        byteBuffer.putLong(date);
        return byteBuffer.array();
    }

    /**
     * Public form of the encoder above, for callers that hold the three values rather than an
     * Adjust_Parameter.
     */
    public static byte[] getUnityParameterBytes(float h3error, float v3error, float shiftError) {
        long date = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(new Date()));
        ByteBuffer byteBuffer = ByteBuffer.allocate(20);
        byteBuffer.putFloat(h3error);
        byteBuffer.putFloat(v3error);
        byteBuffer.putFloat(shiftError);
        byteBuffer.putLong(date);
        return byteBuffer.array();
    }

    /**
     * @param context
     * @desc 获取文件中的参数
     */
    public static Triple getFileCalibrationLoadParam(Context context) {
        String loadL = "";
        String loadP = "";
        try {
            // The provider's getType result is used as the payload, not as a MIME type. For
            // example "paramL=1.0,2.0L#PparamP=3.0" splits on L#P into two halves, each split on
            // its prefix to keep the text after it, giving "1.0,2.0" and "3.0".
            Uri parse = Uri.parse("content://com.ssv.svvtool.param/3dparamlp");
            String paramSR = context.getContentResolver().getType(parse);
            if (!TextUtils.isEmpty(paramSR)) {
                if (paramSR.contains("L#P")) {
                    loadL = paramSR.split("L#P")[0].split("paramL=")[1];
                    loadP = paramSR.split("L#P")[1].split("paramP=")[1];
                } else if (paramSR.contains("paramL=")) {
                    loadL = paramSR.split("paramL=")[1];
                } else if (paramSR.contains("paramP=")) {
                    loadP = paramSR.split("paramP=")[1];
                }
            }
        } catch (Exception e) {
        }
        // Each source is tried only when the one before gave nothing: 0 provider, 1 files,
        // 2 preferences, -1 none.
        if (!TextUtils.isEmpty(loadL) || !TextUtils.isEmpty(loadP)) {
            return new Triple<>(0, loadL, loadP);
        }
        File fileL = new File(E3DParamsManage.PARA_FILE_SAVE_PATH, fileName);
        File fileP = new File(E3DParamsManage.PARA_FILE_SAVE_PATH, fileNameP);
        //进行参数的获取，并进行校验，合理性的校验
        try {
            // A file is decoded only when exactly 20 bytes long; any other size is ignored and
            // leaves that side empty.
            if (fileL.exists()) {
                long lengthl = fileL.length();   // 字节数
                if (lengthl == 20) {
                    byte[] bytes = new byte[(int) fileL.length()];
                    try (FileInputStream fis = new FileInputStream(fileL)) {
                        fis.read(bytes);
                    }
                    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                    // Decoded in write order and joined with commas, three floats then the stamp,
                    // for example "0.5,1.2,0.0,<12-digit stamp>".
                    loadL = byteBuffer.getFloat() + "," + byteBuffer.getFloat() + "," + byteBuffer.getFloat() + "," + byteBuffer.getLong();
                }
            }
            if (fileP.exists()) {
                long lengthl = fileP.length();   // 字节数
                if (lengthl == 20) {
                    byte[] bytes = new byte[(int) fileP.length()];
                    try (FileInputStream fis = new FileInputStream(fileP)) {
                        fis.read(bytes);
                    }
                    ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
                    loadP = byteBuffer.getFloat() + "," + byteBuffer.getFloat() + "," + byteBuffer.getFloat() + "," + byteBuffer.getLong();
                }
            }
        } catch (Exception e) {

        }
        if (!TextUtils.isEmpty(loadL) || !TextUtils.isEmpty(loadP)) {
            return new Triple<>(1, loadL, loadP);
        }
        // Preference strings are returned as stored, without the size check the files get.
        loadL = E3DParamSPUtils.getCalibrationL(context);
        loadP = E3DParamSPUtils.getCalibrationP(context);
        if (!TextUtils.isEmpty(loadL) || !TextUtils.isEmpty(loadP)) {
            return new Triple<>(2, loadL, loadP);
        }
        // The -1 result still carries the empty preference strings, so callers get "" rather than
        // null on both sides.
        return new Triple<>(-1, loadL, loadP);
    }
}
