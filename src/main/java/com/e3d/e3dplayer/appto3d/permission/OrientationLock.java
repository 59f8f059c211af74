/*
 * Turns off the system auto-rotate setting while a capture runs and writes the earlier value back
 * afterwards. lock() reads ACCELEROMETER_ROTATION into one static field shared by every caller and
 * writes 0. restore() writes that saved value back and resets the field to -1. Calls must pair up:
 * a second lock before restore is ignored, and restore without a lock does nothing. Both need
 * WRITE_SETTINGS, which canLock checks and settingsIntent sends the user to grant.
 */
package com.e3d.e3dplayer.appto3d.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * 捕获期间的屏幕方向锁定。
 *
 * <p>锁定时把系统"自动旋转"关掉，并记下原设置，还原时再写回。</p>
 *
 * <p>修改 {@code Settings.System} 需要 WRITE_SETTINGS 特殊权限，因此本类同时提供
 * 权限检测与跳转设置页的能力，由 {@link OverlayPermissions} 统一串入前置条件检查。</p>
 */
public final class OrientationLock {

    private static final String TAG = "e3d.OrientationLock";

    /** 锁定前记下的原自动旋转开关。-1 表示「尚未锁定，无需还原」。 */
    private static int savedAutoRotate = -1;

    private OrientationLock() {
    }

    /** 系统设置写权限是否已授予。 */
    public static boolean canLock(Context context) {
        return Settings.System.canWrite(context);
    }

    /** 跳转「修改系统设置」权限页（WRITE_SETTINGS 是 special access，无法 runtime dialog）。 */
    public static Intent settingsIntent(Context context) {
        return new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                .setData(Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** 锁定屏幕方向：关闭自动旋转。无权限或已锁定时直接返回，异常只记日志。 */
    public static void lock(Context context) {
        // The warning is logged only when nothing is locked yet; an already-locked call returns
        // silently whatever the permission.
        if (savedAutoRotate != -1 || !canLock(context)) {
            if (savedAutoRotate == -1 && !canLock(context)) {
                Log.w(TAG, "没有修改系统设置的权限，无法锁定方向");
            }
            return;
        }
        try {
            // A missing setting reads as 1, so restore would later write auto-rotate back on.
            savedAutoRotate = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 1);
            // A saved 0 is still recorded, so restore writes 0 back and leaves the setting
            // unchanged.
            if (savedAutoRotate != 0) {
                Settings.System.putInt(
                        context.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);
            }
            Log.i(TAG, "已锁定屏幕方向，原自动旋转=" + savedAutoRotate);
        } catch (Throwable t) {
            Log.w(TAG, "锁定方向失败", t);
            // If getInt succeeded but putInt threw, the field goes back to -1, so restore will not
            // write anything.
            savedAutoRotate = -1;
        }
    }

    /** 还原屏幕方向。未锁定/无权限时直接返回。 */
    public static void restore(Context context) {
        if (savedAutoRotate == -1) return;
        int original = savedAutoRotate;
        // The saved value is dropped before the permission check, so losing the permission between
        // lock and restore discards it rather than keeping it for a retry.
        savedAutoRotate = -1;
        if (!canLock(context)) return;
        try {
            Settings.System.putInt(
                    context.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, original);
            Log.i(TAG, "已恢复自动旋转=" + original);
        } catch (Throwable t) {
            Log.w(TAG, "恢复自动旋转失败", t);
        }
    }
}
