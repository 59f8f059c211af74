/*
 * Checks whether runtime permissions are granted to the application context, and whether the app's
 * manifest declares a given permission.
 */
package com.e3d.e3dplayer.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.e3d.e3dplayer.AppE3D;

public class PermissionsUtils {



    public static boolean checkPermission(String permission) {
      // Any result other than PERMISSION_GRANTED, including a denial, gives false.
      return   ActivityCompat.checkSelfPermission(AppE3D.getInstance(),permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Seven permission names shared with callers; the array is public and not final, so any caller
     * can replace or change it.
     */
    public static String permissions[] = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE
    ,Manifest.permission.RECORD_AUDIO
    ,Manifest.permission.READ_MEDIA_IMAGES
    , Manifest.permission.READ_MEDIA_VIDEO
    ,Manifest.permission.READ_MEDIA_AUDIO
    ,Manifest.permission.WRITE_EXTERNAL_STORAGE};


    /**
     * 判断 Mainfest.xml文件中是否有这个权限
     */
    public static boolean isManifestHasPermissions(Context context, String permission) {
        String[] permissions = null;

        try {
            PackageManager pm = context.getPackageManager();
            // GET_PERMISSIONS fills requestedPermissions with the manifest's declared permission
            // names; the match below is an exact string comparison.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName()
                    , PackageManager.GET_PERMISSIONS);

            permissions = packageInfo.requestedPermissions;

            for (String p : permissions) {
                if (permission.equals(p)) {
                    return true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        // Reached when no declared name matches or the package lookup fails.
        return false;
    }

}
