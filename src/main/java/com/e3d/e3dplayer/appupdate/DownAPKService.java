/*
 * A started service that downloads the APK named in the intent to a fixed file under APK_PATH and
 * broadcasts progress as UpdateAppEvent objects over EventBus. The event codes are 1 for start, 2
 * for progress, 3 for success and 4 for failure, each with a text value. On success it passes the
 * file to AppUpdateUtils.installApk, and on success or failure it stops itself. Each start command
 * begins a new download into the same file and deletes any earlier copy first.
 */
package com.e3d.e3dplayer.appupdate;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.widget.Toast;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.event.UpdateAppEvent;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.hjq.http.EasyHttp;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.OnDownloadListener;
import com.hjq.http.model.HttpMethod;

import java.io.File;
import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;

/**
 * app升级更新服务
 */
public class DownAPKService extends Service {
    private static final String MESSAGES_CHANNEL = "messages";

    public DownAPKService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates the download directory up front; DownFile repeats this check in case the
        // directory is removed between starts.
        File dirs = new File(E3DConstant.APK_PATH);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no URL, so only that start is stopped, and START_NOT_STICKY keeps
        // the system from recreating the service for it.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // 下载保存apk路径
        String apk_url = intent.getStringExtra("apk_url");
        String version = intent.getStringExtra("version");
        // The path is plain string concatenation, so the file lands inside the directory only if
        // APK_PATH ends with a separator.
        String dir = E3DConstant.APK_PATH + "ssv_3d.apk";

        DownFile(apk_url, dir);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 下载安装包
     *
     * @param apkUrl 下载apk网络地址
     * @param dir    保存apk路径
     */
    private void DownFile(String apkUrl, String dir) {
        File dirs = new File(E3DConstant.APK_PATH);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        File apkPath = new File(dir);
        // Removing the old file means the non-resumable download always writes a fresh APK and
        // never appends to a partial one.
        if (apkPath.exists()) {
            apkPath.delete();
        }
        // The download is tied to the application lifecycle, not to this service, so it does not
        // depend on the service staying bound to anything.
        EasyHttp.download(ApplicationLifecycle.getInstance()).method(HttpMethod.GET).file(apkPath).url(apkUrl).resumableTransfer(false).listener(new OnDownloadListener() {
            @Override
            public void onDownloadStart(File file) {
                ToastUtil.showShortTimeMsg(getResources().getString(R.string.ssv_3d_updateing));
                EventBus.getDefault().post(new UpdateAppEvent(1, "0"));
            }

            @Override
            public void onDownloadProgressChange(File file, int progress) {
                // Progress travels as text, for example "42" for 42 percent, so listeners have to
                // parse the value to use it as a number.
                EventBus.getDefault().post(new UpdateAppEvent(2, "" + progress));
            }

            @Override
            public void onDownloadSuccess(File file) {
                EventBus.getDefault().post(new UpdateAppEvent(3, "100"));
                // Installation starts from the finished file before the service stops; the
                // installer runs as its own activity.
                AppUpdateUtils.installApk(file.getPath());
                stopSelf();
            }

            @Override
            public void onDownloadFail(File file, Throwable throwable) {
                // Failures are shown to the user and posted as code 4, and the service then stops,
                // so a retry has to start it again.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.download_fail_again), Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new UpdateAppEvent(4, "0"));
                stopSelf();
            }
        }).start();
    }

    /**
     * 计算百分比
     *
     * @param number 已下载大小
     * @param total  总大小
     */
    private String getPercent(int number, int total) {
        // Computes in double, so 50 of 200 gives 0.25, formatted as "25.00%"; a total of 0 gives
        // infinity or NaN instead of throwing.
        double d = (double) number * 1.0 / (double) total;
        DecimalFormat df = new DecimalFormat("0.00%");
        return df.format(d);
    }

    /**
     * 获取应用程序名称
     */
    private String getApplicationName() {
        // Looks up the label of this app's own package through the package manager.
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
