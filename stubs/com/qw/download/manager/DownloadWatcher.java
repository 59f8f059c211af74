// Stand-in for the DownloadWatcher of com.qw.download (not served): an observer that
// DownloadManager calls on the main thread whenever a download's state changes.
package com.qw.download.manager;

import com.qw.download.DownloadInfo;

public abstract class DownloadWatcher {

    protected abstract void onChanged(DownloadInfo downloadInfo);

    void notifyChanged(DownloadInfo downloadInfo) {
        onChanged(downloadInfo);
    }
}
