/*
 * Checks a server for a newer app version, asks for the permissions the update needs, shows the
 * update dialog and hands a downloaded APK to the system installer. A call goes from
 * checkVersionUpdate (the storage-access check on Android 11+) to requestUpdateAPI (the POST
 * request), then through the install-permission check to updateDownloadDialog. That dialog starts
 * DownAPKService, which calls installApk once its download finishes. The isShowToast flag marks a
 * user-started check: when it is false, "no update" results and failures end without a toast, a
 * dialog or the store page. Every method is static, and none of them shares state with another.
 */
package com.e3d.e3dplayer.appupdate;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.dialog.PermissionCloseHintDialog;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.utils.LanguageUtils;
import com.e3d.e3dplayer.utils.PermissionsUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.hjq.http.EasyHttp;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.request.PostRequest;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUpdateUtils {

    /**
     * The check goes on only if the manifest declares REQUEST_INSTALL_PACKAGES; otherwise a
     * user-started check just opens the store listing.
     */
    public static void checkVersionUpdate(Context context, boolean isShowToast) {
        boolean manifestHasPermissions = PermissionsUtils.isManifestHasPermissions(context, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        LogUtil.e("huang=========manifestHasPermissions==" + manifestHasPermissions);
        if (manifestHasPermissions) {
            // On API 30+ without all-files access, the request is not sent here; a silent check
            // stops with nothing shown, and a user-started one sends it only from the grant
            // callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                if ( isShowToast) {
                    String not_new_version = context.getResources().getString(R.string.please_storage_manage_permission);
                    PermissionCloseHintDialog dialog = new PermissionCloseHintDialog(context, not_new_version, new PermissionCloseHintDialog.ClickListener() {
                        @Override
                        public void onOKClick(PermissionCloseHintDialog d) {
                            XXPermissions.with(context).permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {

                                @Override
                                public void onGranted(List<String> permissions, boolean allGranted) {
                                    requestUpdateAPI(context, isShowToast);
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                    ToastUtil.showLongTimeMsg(context.getString(R.string.un_auth_storage_manage_permission_moupdate));
                                }
                            });
                        }
                    });
                    dialog.show();
                }
                // Returning keeps the update request from being sent twice, once here and once
                // after the permission is granted.
                return;
            }
            requestUpdateAPI(context, isShowToast);
        } else {
            if (isShowToast) {
                getAPPstore(context);
            }
        }
    }

    /**
     * Builds a JSON body from the client type, the current version code, the package name and the
     * app type, then posts it to the update endpoint, tied to the application lifecycle rather
     * than to a screen.
     */
    public static void requestUpdateAPI(Context context, boolean isShowToast) {
        Map<String, Object> params = new HashMap<>();
        params.put("clientType", "1");
        params.put("verisonCode", E3DDeviceUtils.getVersionCode(context));
        params.put("appPackage", AppE3D.getInstance().getPackageName());
        params.put("appType", 0);
        PostRequest request = EasyHttp.post(ApplicationLifecycle.getInstance()).api(E3DConstantUrl.CHECKVERSIONUPDATE_URL).json(JsonUtil.obj2json(params));
        request.request(new OnHttpListener<HttpData<AppVersionBean>>() {
            @Override
            public void onHttpSuccess(HttpData<AppVersionBean> httpData) {
                // Only code 0 counts as a valid answer; any other code is treated the same as "no
                // new version".
                if (httpData.getCode() == 0) {
                    AppVersionBean appVersionBean = httpData.getData();
                    // An update is offered only when data is present and its update flag is true;
                    // a true flag with an empty URL is still reported as "no new version".
                    if (appVersionBean != null && appVersionBean.getUpdate()) {
                        if (TextUtils.isEmpty(appVersionBean.getUpdateUrl())) {
                            if (isShowToast) {
                                ToastUtil.showLongTimeMsg(LanguageUtils.getString(context, R.string.not_new_version));
                            }
                            return;
                        }
                        // The install permission is checked again when the answer arrives; if it
                        // is missing, the user is asked through the hint dialog, and a denial ends
                        // the flow with a toast.
                        boolean grantedPermissions = XXPermissions.isGranted(context, Manifest.permission.REQUEST_INSTALL_PACKAGES);
                        if (!grantedPermissions) {
                            String not_new_version = context.getResources().getString(R.string.please_install_permission);
                            PermissionCloseHintDialog dialog = new PermissionCloseHintDialog(context, not_new_version, new PermissionCloseHintDialog.ClickListener() {
                                @Override
                                public void onOKClick(PermissionCloseHintDialog d) {
                                    XXPermissions.with(context).permission(Manifest.permission.REQUEST_INSTALL_PACKAGES).request(new OnPermissionCallback() {

                                        @Override
                                        public void onGranted(List<String> permissions, boolean allGranted) {
                                            updateDownloadDialog(context, appVersionBean.getUpdateUrl(), appVersionBean.getContent(), appVersionBean.getUpdateType());
                                        }

                                        @Override
                                        public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                            ToastUtil.showLongTimeMsg(context.getString(R.string.un_auth_install_permission_moupdate));
                                        }
                                    });
                                }
                            });
                            dialog.show();
                        } else {
                            updateDownloadDialog(context, appVersionBean.getUpdateUrl(), appVersionBean.getContent(), appVersionBean.getUpdateType());

                        }
                    } else {
                        if (isShowToast) {
                            ToastUtil.showLongTimeMsg(LanguageUtils.getString(context, R.string.not_new_version));
                        }
                    }
                } else {
                    if (isShowToast) {
                        ToastUtil.showLongTimeMsg(LanguageUtils.getString(context, R.string.not_new_version));
                    }
                }
            }

            /**
             * 失败的回调
             *
             * @param e 异常对象
             */
            @Override
            public void onHttpFail(Throwable e) {
                // A network failure on a user-started check opens the store listing, so the user
                // still has a way to update.
                if (isShowToast) {
                    getAPPstore(context);
                }
            }
        });
    }

    /**
     * Tries the market: scheme first and falls back to the Play web page when no activity handles
     * it; the outer catch swallows any other failure, including one from the fallback. NEW_TASK is
     * needed because the activity is started from the application context.
     */
    public static void getAPPstore(Context context) {
        try {
            try {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppE3D.getInstance().startActivity(launchIntent);
            } catch (ActivityNotFoundException anfe) {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppE3D.getInstance().startActivity(launchIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty URL shows nothing. setMsg writes to the text view assigned in the dialog's
     * bindView, and the listener decides what the update button does.
     */
    public static void updateDownloadDialog(Context context, String apkUrl, String content, int updateType) {
        if (TextUtils.isEmpty(apkUrl)) {
            return;
        }
        AppVersionUpdateDialog appUpdateDialog = new AppVersionUpdateDialog(context, content);
        appUpdateDialog.show();
        appUpdateDialog.setMsg(content);
        appUpdateDialog.setOnItemClick(new AppVersionUpdateDialog.OnItemClick() {
            @Override
            public void onClick() {
                appUpdateDialog.dismiss();
                // Only updateType 1 starts a download; for any other value the button just closes
                // the dialog.
                if (updateType == 1) {
                    // If installs from this app are not allowed yet, the user is sent to the
                    // unknown-sources settings for this package and has to start the update again
                    // afterwards.
                    boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
                    if (canInstall) {
                        Log.d("dddd", "onClick: 去下载");
                        Intent intent = new Intent(context, DownAPKService.class);
                        intent.putExtra("apk_url", apkUrl);
                        // Only "apk_url" is passed, so the service receives a null "version"
                        // extra.
                        context.startService(intent);
                    } else {
                        Log.d("dddd", "onClick: 请打开权限");

                        Uri packageURI = Uri.parse("package:" + context.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                        context.startActivity(intent);
                    }
                }

            }
        });
    }

    /**
     * A missing file is only logged. The FileProvider authority is the package name plus
     * ".fileProvider" and has to match the provider declared in the manifest, or getUriForFile
     * fails.
     */
    public static void installApk(String apkPath) {
        File file = new File(apkPath);
        if (!file.exists()) {
            LogUtil.e("file.path ===========exists=" + file.exists());
            return;
        }
        LogUtil.e("file.path ============" + file.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        LogUtil.e("testtest ===== sdk > 24");
        /**
         * "com.XXX.XXX.fileProvider"即是在清单文件中配置的authorities */
        Uri contentUri = FileProvider.getUriForFile(AppE3D.getInstance(), AppE3D.getApp().getPackageName() + ".fileProvider", file);
        /** 通过FileProvider将File转化为Uri */
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because the activity is started from the application context, and the
        // read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        AppE3D.getInstance().startActivity(intent);
    }

}
