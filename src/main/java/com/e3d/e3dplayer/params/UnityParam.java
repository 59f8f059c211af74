/*
 * Watches the application's activity lifecycle. Each time a UnityPlayerActivity starts it calls
 * YeJingGuangShanUtils.control with true, and each time one is destroyed it calls it with false;
 * both events then run untiyParamHandler. That handler asks ASSettings which orientations have
 * fresh results and turns each orientation's three error values into bytes through
 * E3DParamsManage. It saves those bytes and records a per-orientation success flag in shared
 * preferences.
 */
package com.e3d.e3dplayer.params;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.device.YeJingGuangShanUtils;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.ixlavio.qas.ASSettings;
import com.unity3d.player.UnityPlayerActivity;

public class UnityParam {

    /**
     * Each call registers a further callback object, and the application keeps all of them, so
     * calling this twice makes every start and destroy run the handler twice.
     */
    public  void registerActivityLifecycle() {

        AppE3D.getApp().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // instanceof also matches subclasses of UnityPlayerActivity; every other activity
                // is ignored.
                if (activity instanceof UnityPlayerActivity) {
                    LogUtil.e("alex===========UnityPlayerActivity= start=======");
                    YeJingGuangShanUtils.control(activity,true);
                    untiyParamHandler();
                }
            }
            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof UnityPlayerActivity) {
                    LogUtil.e("alex===========UnityPlayerActivity= Destroyed=======");
                    YeJingGuangShanUtils.control(activity,false);
                    // The handler runs on destroy as well as on start, so whatever
                    // check_mirror_file reports at that point is also saved.
                    untiyParamHandler();
                }
            }
        });
    }

    /**
     * Builds a new ASSettings on every call and runs synchronously on the caller's thread, which
     * is the main thread when it is reached from the lifecycle callbacks.
     */
    public static void untiyParamHandler() {
        ASSettings mASSettings = new ASSettings(AppE3D.getInstance());
        boolean needSwitch = true;
        // The status decides what is saved: 0 saves both orientations, 1 landscape only, 2
        // portrait only; any other value saves nothing and leaves both flags unchanged.
        int status = mASSettings.check_mirror_file(needSwitch);
        LogUtil.e("alex===========UnityPlayerActivity= status=======" + status);
        if (0 == status) {
            float hErr = mASSettings.getH3Error();
            float vErr = mASSettings.getV3Error();
            float sErr = mASSettings.getShiftError();
            LogUtil.e("alex===========UnityPlayerActivity-L= hErr=======" + hErr);
            LogUtil.e("alex===========UnityPlayerActivity-L= vErr=======" + vErr);
            LogUtil.e("alex===========UnityPlayerActivity-L= sErr=======" + sErr);
            byte[] bytes = E3DParamsManage.getUnityParameterBytes(hErr, vErr, sErr);
            // The third argument is true for the landscape data and false for the portrait save
            // below.
            E3DParamsManage.saveCalibrationFile(bytes, true, true);

            float hErrp = mASSettings.getH3Error_port();
            float vErrp = mASSettings.getV3Error_port();
            float sErrp = mASSettings.getShiftError_port();
            LogUtil.e("alex===========UnityPlayerActivity-P= hErrp=======" + hErrp);
            LogUtil.e("alex===========UnityPlayerActivity-P= vErrp=======" + vErrp);
            LogUtil.e("alex===========UnityPlayerActivity-P= sErrp=======" + sErrp);
            byte[] bytes2 = E3DParamsManage.getUnityParameterBytes(hErrp, vErrp, sErrp);
            E3DParamsManage.saveCalibrationFile(bytes2, true, false);
            // The flags are set only after both saves return, and this method only ever sets them
            // to true, never clears them.
            SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", true);
            SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", true);
        } else if (1 == status) {//only landscape updated
            float hErr = mASSettings.getH3Error();
            float vErr = mASSettings.getV3Error();
            float sErr = mASSettings.getShiftError();
            byte[] bytes = E3DParamsManage.getUnityParameterBytes(hErr, vErr, sErr);
            E3DParamsManage.saveCalibrationFile(bytes, true, true);
            SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", true);
        } else if (2 == status) {//only portrait updated
            float hErrp = mASSettings.getH3Error_port();
            float vErrp = mASSettings.getV3Error_port();
            float sErrp = mASSettings.getShiftError_port();
            byte[] bytes2 = E3DParamsManage.getUnityParameterBytes(hErrp, vErrp, sErrp);
            E3DParamsManage.saveCalibrationFile(bytes2, true,  false);
            SPUtils.put(AppE3D.getInstance(), "JIAOZHUNSUCCESS_P", true);
        }
    }
}
