/*
 * Static helpers that work with a separate setup app: they read login data from its content
 * provider, clear that data to log out, open its login screen by explicit component, ask it to
 * install a package by broadcast, and check or request all-files access on Android 11 and later.
 * The three readers each query the same URI, read only the first row and return an empty string
 * when nothing is found. No state is kept apart from that URI, and no call order is required.
 */
package com.norterix.mylibrary;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接入登录信息获取管理类
 */
public class LoginManager {

    private static final String TAG = "LoginManager";
    /**
     * Target of every query and of the delete below; because it is public and not final,
     * reassigning it redirects all of them.
     */
    public static Uri loginInfoUri = Uri.parse("content://com.norterix.smartsetup.loginInfo/hmkj_login");

    /**
     * 登出
     */
    public static void loginOut(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // No selection or arguments are passed, so the provider decides what the whole login
        // record is; it is cleared before the login screen is shown.
        resolver.delete(loginInfoUri,null,null);
        Intent intent = new Intent();
        // Required because the context may not be an Activity, and starting an activity from a
        // non-Activity context without a new task fails.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the setup app is not installed, startActivity throws ActivityNotFoundException.
        ComponentName componentName = new ComponentName("com.norterix.smartsetup", "com.norterix.loginlibrary.account.LoginActivity");
        intent.setComponent(componentName);
        context.startActivity(intent);
    }

    /**
     * 弹出登录
     */
    public static void showLogin(Context context) {
        Log.i(TAG, "testLogin: ");
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = new ComponentName("com.norterix.smartsetup", "com.norterix.loginlibrary.account.LoginActivity");
        intent.setComponent(componentName);
        context.startActivity(intent);
    }

    /**
     * 获取登录信息
     */
    public static String getLoginInfo(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(loginInfoUri, null, null, null, null);
        String data = "";
        // moveToFirst is false for an empty result, so data stays empty; a null cursor also leaves
        // it as the empty string.
        if (cursor != null && cursor.moveToFirst()) {
            //获取对应字段的索引
            int columnIndex = cursor.getColumnIndex("hmkj_userinfo");
            //将获取到的参数值赋值给String类型变量
            data = cursor.getString(columnIndex);
            Log.i(TAG, "getData: " + data);
            // 关闭游标
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return data;
    }


    /**
     * 申请所有文件访问权限
     */
    public static void requestStoragePermission(Context context) {
        // Below Android 11 this settings screen does not exist, so nothing is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            Uri uri = Uri.parse("package:" + context.getPackageName());
            intent.setData(uri);
            context.startActivity(intent);
        }
    }

    /**
     * 判断是否有文件读取权限
     */
    public static boolean isHaveStoragePermission() {
        // Below Android 11 there is no all-files access setting to grant, so nothing is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return true;
        }
        return Environment.isExternalStorageManager();
    }

    /**
     * 安装app
     *
     * @param context
     * @param filePath app路径
     * @param suffix   未使用
     */
    public static boolean installApp(Context context, String filePath, String suffix) {
        File file = new File(filePath);
        if (file.exists()) {
            Uri packageUri = Uri.fromFile(file);
            Intent intent = new Intent();

            intent.setAction("com.norterix.smartsetup.ACTION_OPERATE_DEVICE");
            intent.putExtra("packageUrl", packageUri);
            // Lets the receiving app read the file URI carried in the packageUrl extra.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setPackage("com.norterix.smartsetup");
            // Returning true means only that the broadcast was sent, not that any install
            // happened.
            context.sendBroadcast(intent);
            return true;
        }else{
            Log.i(TAG, "文件不存在"+filePath);
        }
        return false;
    }

    /**
     * 获取hmkj_pennon_userinfo字段的登录信息
     */
    public static String getPennonLoginInfo(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(loginInfoUri, null, null, null, null);
        String data = "";
        if (cursor != null && cursor.moveToFirst()) {
            //获取对应字段的索引
            int columnIndex = cursor.getColumnIndex("hmkj_pennon_userinfo");
            //将获取到的参数值赋值给String类型变量
            data = cursor.getString(columnIndex);
            Log.i(TAG, "getPennonData: " + data);
            // 关闭游标
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return data;
    }

    /**
     * 序列号
     */
    public static String getSerial(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(loginInfoUri, null, null, null, null);
        String data = "";
        if (cursor != null && cursor.moveToFirst()) {
            //获取对应字段的索引
            int columnIndex = cursor.getColumnIndex("hmkj_userinfo");
            //将获取到的参数值赋值给String类型变量
            String loginData = cursor.getString(columnIndex);
            try {
                JSONObject jsonObject = new JSONObject(loginData);
                // optString yields an empty string when the JSON has no serial key.
                data = jsonObject.optString("serial");
            } catch (JSONException e) {
                // Closed here because the throw skips the close further down.
                cursor.close();
                throw new RuntimeException(e);
            }
            // 关闭游标
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return data;
    }

}
