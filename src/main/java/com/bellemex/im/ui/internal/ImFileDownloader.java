/*
 * Hands a file download to the system DownloadManager. It derives a file name, enqueues a request
 * that saves into the app's external Downloads folder, and shows a toast. Any RuntimeException
 * from building or enqueueing the request becomes a failure toast instead of propagating.
 */
package com.bellemex.im.ui.internal;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * 文件消息下载：交给系统 DownloadManager，存进应用的下载目录，完成后点通知栏即可打开。
 */
public final class ImFileDownloader {

    private ImFileDownloader() {}

    /**
     * getName keeps only the last path segment: a filename of "a/b/report.pdf" saves as
     * "report.pdf", directly inside the Downloads folder.
     */
    public static void start(@NonNull Context context, @NonNull String url, @Nullable String filename) {
        // Without a filename the name is guessed from the url; only the last path part is kept.
        String name = new File(TextUtils.isEmpty(filename)
                ? URLUtil.guessFileName(url, null, null) : filename).getName();
        try {
            // The notification stays visible after completion, and the file is written to the
            // app-specific external directory.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(context, "开始下载：" + name, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            // DownloadManager rejects urls that are not http or https.
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
        }
    }
}
