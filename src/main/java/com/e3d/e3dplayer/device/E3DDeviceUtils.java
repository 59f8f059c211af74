/*
 * Static helpers that identify the device and persist its display config. getDeviceSerial tries
 * Build.SERIAL first and then a list of system properties read by reflection, giving the first
 * usable value to an optional callback and also returning it. The model checks compare Build.MODEL
 * against fixed prefixes or substrings. getDeviceConfig and setDeviceConfig round-trip one
 * E3DDeviceConfig as JSON under a single preference key.
 */
package com.e3d.e3dplayer.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.utils.ScreenUtils;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.pelvevik.base.utitls.SizeUtils;

import java.lang.reflect.Method;

public class E3DDeviceUtils {
    private static final String DEVICE_CONFIG_SP_KEY = "DEVICE_CONFIG_SP_KEY";

    /**
     * A value is usable when it is non-empty and not Build.UNKNOWN; the callback fires only for a
     * usable value, so callers must also check the return value.
     */
    public static String getDeviceSerial(OnResultSn onResultSn) {
        String sn = "";
        try {
            String serial = Build.SERIAL;
            if (!serial.equals("") && !Build.UNKNOWN.equals(serial)) {
                if(onResultSn!=null){
                    onResultSn.resultSn(serial);
                }
                return serial;
            }
            // Keeps the unusable Build.SERIAL value so it is still returned if every property
            // lookup below fails too.
            sn = serial;
        } catch (Exception e) {
            LogUtil.e("dev===========getDeviceSerial:   SERIAL0 " + e.getMessage());
            e.printStackTrace();
        }

        try {
            // Keys are tried in this order and the loop stops at the first usable value; a failure
            // on one key is logged and the next key is tried.
            String[] arrayOfString = {"ro.snnumber", "ro.boot.serialno","ro.serialno","coolos.sn.md5"};
            Object[] obj1 = new Object[]{"android.os.SystemProperties", "get", String.class, String.class};
            //反射
            for (String key:arrayOfString) {
                Object[] mObjects = new Object[]{key};
                try {
                    Class<?> clazz = Class.forName((String) obj1[0]);
                    Method snmethod = clazz.getMethod((String) obj1[1], (Class<?>) obj1[2]);
                    Object invoke = snmethod.invoke(null, mObjects);
                    // sn is overwritten on each successful read, so if no key gives a usable value
                    // the method returns what the last successful read produced, such as an empty
                    // string.
                    sn = invoke.toString().trim();
                    LogUtil.e("sn-----Class.forName：" + sn);
                    if(!TextUtils.isEmpty(sn)&&!Build.UNKNOWN.equals(sn)){
                        if(onResultSn!=null){
                            onResultSn.resultSn(sn);
                        }
                        return sn;
                    }
                } catch (Exception e) {
                    LogUtil.e("dev===========getDeviceSerial:   SERIAL1 " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            LogUtil.e("dev===========getDeviceSerial:   SERIAL2 " + e.getMessage());
            e.printStackTrace();
        }
        return sn;
    }

    public static boolean isTablePC(){
        String[] arrayOfString = {"2405CRPFDC","GDI-W09","QYJ-3D","BRT-AN09","23043RP34C","23043RP34G","23046RP50C","X20L"
                ,"KX20","M18","TablePC","tablePC","Q110","tb8781p1_64","Trillusion","RGO","rkx11","RKX11","A68","HQ1"
                ,"iNTab10-8781K","rk3588","rk3588_s"};
        String model = Build.MODEL;
       for(String m:arrayOfString){
           // m is used as a regular expression anchored at the start, so this is a case-sensitive
           // prefix test: model KX20 Pro matches ^KX20(.*), while kx20 does not.
           if(model.matches("^"+ m +"(.*)")){
               return true;
           }
       }

        return false;
    }


    /**
     * 三星 S24 / S24+（SM-S928 / SM-S926）：分辨率不是 3120x1440 时返回 true
     */
    public static boolean checkS24S24Resolution(){
        String model = Build.MODEL;
        if(model.contains("SM-S928")||model.contains("SM-S926")){
            int[] wh = SizeUtils.getScreenWidthHeight(AppE3D.getInstance());
            int width = wh[0];
            int height =  wh[1];

            int w;
            int h;
            // In portrait the two sides are swapped, so a 1440 x 3120 portrait reading still
            // compares as 3120 x 1440 and returns false; any other size, such as 2340 x 1080,
            // returns true.
            if (ScreenUtils.isLandscapeOrientation(AppE3D.getInstance())) {
                //横屏
                w = wh[0];
                h = wh[1];
            } else {
                //竖屏
                w = wh[1];
                h = wh[0];
            }
            if(w==3120&&h==1440) {
                return false;
            }else{
                return true;
            }
        }
        return false;
    }


    public static E3DDeviceConfig getDeviceConfig() {
        String json = (String) SPUtils.get(AppE3D.getInstance(), DEVICE_CONFIG_SP_KEY, "");
        // An empty stored string means nothing has been saved yet, so a new config with its field
        // defaults is returned instead of parsing.
        if (TextUtils.isEmpty(json)) {
            return new E3DDeviceConfig();
        } else {
            return JsonUtil.json2pojo(json, E3DDeviceConfig.class);
        }
    }

    /**
     * Serializes the whole object and replaces any JSON stored earlier under the same key.
     */
    public static void setDeviceConfig(E3DDeviceConfig config) {
        SPUtils.put(AppE3D.getInstance(), DEVICE_CONFIG_SP_KEY, JsonUtil.obj2json(config));
    }

    public static int getVersionCode(Context context) {
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("dddd", "getVersionCode: "+versionCode);
        return versionCode;
    }

    public static String getVersionName(Context context) {
        // Stays empty if the package lookup fails.
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public interface OnResultSn{
        void resultSn(String sn);
    }

}
