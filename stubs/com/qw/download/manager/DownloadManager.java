// Stand-in for the DownloadManager of com.qw.download (not served): keeps the downloads by URL,
// runs them over HTTP on background threads and tells the registered watchers of each change on
// the main thread.
package com.qw.download.manager;

import android.os.Handler;
import android.os.Looper;

import com.qw.download.DownloadInfo;

import java.io.File;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {

    private static final List<DownloadWatcher> watchers = new CopyOnWriteArrayList<>();
    private static final Map<String, DownloadInfo> infos = new ConcurrentHashMap<>();
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void addObserver(DownloadWatcher watcher) {
        if (!watchers.contains(watcher)) {
            watchers.add(watcher);
        }
    }

    public static void removeObserver(DownloadWatcher watcher) {
        watchers.remove(watcher);
    }

    static DownloadInfo getInfo(String url) {
        return infos.get(url);
    }

    /**
     * Queues url for download into dir/name, from its first byte.
     */
    static void add(String url, String dir, String name) {
        DownloadInfo old = infos.get(url);
        if (old != null && old.isDownloading()) {
            return;
        }
        final DownloadInfo info = new DownloadInfo(url, new File(dir, name).getPath());
        info.setDownloading(true);
        infos.put(url, info);
        notifyWatchers(info);
        executor.execute(() -> download(info));
    }

    private static void download(DownloadInfo info) {
        File file = new File(info.getPath());
        HttpURLConnection connection = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            connection = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + code);
            }
            info.setContentLength(connection.getContentLengthLong());
            info.setCurrentLength(0);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                long lastNotify = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    info.setCurrentLength(info.getCurrentLength() + read);
                    long now = System.currentTimeMillis();
                    if (now - lastNotify > 300) {
                        lastNotify = now;
                        notifyWatchers(info);
                    }
                }
            }
            if (info.getContentLength() < 0) {
                info.setContentLength(info.getCurrentLength());
            }
            info.setDone(true);
        } catch (Exception e) {
            // not done: the watchers see it stop without the file
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            info.setDownloading(false);
            notifyWatchers(info);
        }
    }

    private static void notifyWatchers(DownloadInfo info) {
        // the watchers see the state as it was at this change, not as it is when the main thread gets to it
        DownloadInfo state = new DownloadInfo(info.getUrl(), info.getPath());
        state.setContentLength(info.getContentLength());
        state.setCurrentLength(info.getCurrentLength());
        state.setDownloading(info.isDownloading());
        state.setDone(info.isDone());
        mainHandler.post(() -> {
            for (DownloadWatcher watcher : watchers) {
                watcher.notifyChanged(state);
            }
        });
    }
}
