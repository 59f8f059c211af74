/*
 * Works out which preconditions for cross-app capture are missing and, for those the user can fix,
 * builds the Intent for the matching system screen. unmet() runs every check again on each call
 * and returns the misses in a fixed order: capture capability, accessibility service,
 * notifications, camera, calibration, settings write, all-files access. canStart and isSatisfied
 * are both derived from that list. Only SYSTEM_VERSION, ACCESSIBILITY and NOTIFICATION block a
 * start; the other items only produce hints. Nothing here starts an Activity or changes a setting.
 */
package com.e3d.e3dplayer.appto3d.permission;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.appto3d.capture.CaptureCapability;
import com.e3d.e3dplayer.appto3d.overlay.E3dAccessibilityService;
import com.ixlavio.qasload.Qas3DEngineSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 跨应用捕获的「前置条件」检查与引导。
 *
 * <p>职责边界：</p>
 * <ul>
 *   <li>提供每项前置条件的满足性检查（无副作用）</li>
 *   <li>提供唤起对应设置页的 {@link Intent}，由调用方决定触发时机</li>
 *   <li>{@link Requirement} 自带文案 res id，UI 直接取用</li>
 * </ul>
 *
 * <p>本类只返回 {@link Intent}，不自己启动 Activity。</p>
 */
public final class OverlayPermissions {

    /**
     * Declaration order matches the order unmet() adds items. SYSTEM_VERSION is the only
     * non-actionable constant, but settingsIntent also returns null for CALIBRATION, so a UI
     * cannot rely on actionable alone to get an Intent.
     */
    public enum Requirement {
        /** 系统捕获能力不支持——没有可跳转的开关，只能提示。 */
        SYSTEM_VERSION(R.string.e3d_req_version_title, R.string.e3d_req_version_desc, false),

        /** 无障碍服务——用户需要去系统设置手动开。 */
        ACCESSIBILITY(R.string.e3d_req_a11y_title, R.string.e3d_req_a11y_desc, true),

        /** 通知权限。Android 13 以下视为满足。 */
        NOTIFICATION(R.string.e3d_req_notification_title, R.string.e3d_req_notification_desc, true),

        /** 摄像头权限。 */
        CAMERA(R.string.e3d_req_camera_title, R.string.e3d_req_camera_desc, true),

        /** 相机标定状态。 */
        CALIBRATION(R.string.e3d_req_calibration_title, R.string.e3d_req_calibration_desc, true),

        /** 系统设置写权限——用于锁定屏幕方向。 */
        ORIENTATION_LOCK(R.string.e3d_req_rotation_title, R.string.e3d_req_rotation_desc, true),

        /** 所有文件访问权限（MANAGE_EXTERNAL_STORAGE），Android 11+。 */
        STORAGE(R.string.e3d_req_storage_title, R.string.e3d_req_storage_desc, true);

        /** 标题文案 res id；UI 通过 {@code getString(titleRes)} 取。 */
        public final int titleRes;
        /** 详细说明 res id。 */
        public final int descRes;
        /** 是否可由用户直接经设置修复；为 false 时只能告知。 */
        public final boolean actionable;

        Requirement(int titleRes, int descRes, boolean actionable) {
            this.titleRes = titleRes;
            this.descRes = descRes;
            this.actionable = actionable;
        }
    }

    private OverlayPermissions() {}

    /** 阻塞项：不满足时不能开始捕获；其余项只给提示。 */
    public static boolean isBlocking(Context context, Requirement requirement) {
        // The blocking set is fixed. For example, an unmet CAMERA or STORAGE on its own still lets
        // canStart return true.
        return requirement == Requirement.SYSTEM_VERSION
                || requirement == Requirement.ACCESSIBILITY
                || requirement == Requirement.NOTIFICATION;
    }

    /** 当前所有不满足的前置条件，按展示优先级排序。 */
    public static List<Requirement> unmet(Context context) {
        List<Requirement> out = new ArrayList<>();
        // Only the UNSUPPORTED level counts as unmet; every other level passes.
        if (CaptureCapability.detect(context) == CaptureCapability.Level.UNSUPPORTED) {
            out.add(Requirement.SYSTEM_VERSION);
        }
        if (!E3dAccessibilityService.isEnabled(context)) {
            out.add(Requirement.ACCESSIBILITY);
        }
        if (!isGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
            out.add(Requirement.NOTIFICATION);
        }
        if (!isGranted(context, Manifest.permission.CAMERA)) {
            out.add(Requirement.CAMERA);
        }
        if (!isCalibrated()) {
            out.add(Requirement.CALIBRATION);
        }
        if (!OrientationLock.canLock(context)) {
            out.add(Requirement.ORIENTATION_LOCK);
        }
        if (!hasAllFilesAccess()) {
            out.add(Requirement.STORAGE);
        }
        return out;
    }

    /** 捕获前门禁：所有阻塞项（见 {@link #isBlocking}）都满足才返回 true。 */
    public static boolean canStart(Context context) {
        // Each call rebuilds the whole list, which includes the accessibility, permission,
        // calibration and storage queries.
        for (Requirement r : unmet(context)) {
            if (isBlocking(context, r)) return false;
        }
        return true;
    }

    /** 单项前置条件是否已满足。 */
    public static boolean isSatisfied(Context context, Requirement requirement) {
        // Checking one item still runs all seven checks.
        return !unmet(context).contains(requirement);
    }

    /**
     * 相机是否已完成标定：引擎已初始化且未出错，并且 L 或 P 一侧的
     * qasc 与参数状态都非零。
     */
    public static boolean isCalibrated() {
        // A null status or INIT_ERROR counts as uncalibrated whatever the four flags say.
        if (AppE3D.status == null || AppE3D.status == Qas3DEngineSDK.Qas3DEngine.INIT_ERROR) {
            return false;
        }
        boolean leftOk = AppE3D.qascStatusL != 0 && AppE3D.paramStatusL != 0;
        boolean rightOk = AppE3D.qascStatusP != 0 && AppE3D.paramStatusP != 0;
        // One complete side is enough. L=1/1 with P=0/0 gives true, but L=1/0 with P=0/1 gives
        // false, because each side needs both of its flags.
        return leftOk || rightOk;
    }

    /** 所有文件访问权限（Android 11+ MANAGE_EXTERNAL_STORAGE）。Android 10 及以下恒真。 */
    public static boolean hasAllFilesAccess() {
        // Short-circuit evaluation means isExternalStorageManager, an API 30 method, is only
        // called on R and later.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || Environment.isExternalStorageManager();
    }

    /** 针对某项需手动修复的前置条件，给出唤起所在系统 UI 的 {@link Intent}。 */
    public static Intent settingsIntent(Context context, Requirement req) {
        // Every returned Intent carries FLAG_ACTIVITY_NEW_TASK, so callers may start it from a
        // service context.
        switch (req) {
            case ACCESSIBILITY:
                return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            case NOTIFICATION:
                return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            case CAMERA:
                // 应用详情页，用户在其中手动授予权限
                return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", context.getPackageName(), null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            case ORIENTATION_LOCK:
                return OrientationLock.settingsIntent(context);
            case STORAGE:
                // 「所有文件访问权限」专属开关页
                return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        .setData(Uri.fromParts("package", context.getPackageName(), null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            case SYSTEM_VERSION:
                // 系统版本与标定没有对应的设置页
            default:
                // Callers must handle null, which is returned for SYSTEM_VERSION and CALIBRATION.
                return null;
        }
    }

    private static boolean isGranted(Context context, String permission) {
        if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Android 12 及以下没有这条权限，视作已满足
            return true;
        }
        // Only a runtime grant counts, so a declared but ungranted CAMERA or POST_NOTIFICATIONS on
        // API 33 and later returns false.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
