// Stand-in for EasyHttp's OnDownloadListener (com.hjq.http.listener); called on the main thread.
package com.hjq.http.listener;

import java.io.File;

public interface OnDownloadListener {

    void onDownloadStart(File file);

    void onDownloadProgressChange(File file, int progress);

    void onDownloadSuccess(File file);

    void onDownloadFail(File file, Throwable throwable);
}
