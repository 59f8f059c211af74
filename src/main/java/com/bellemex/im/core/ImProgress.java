package com.bellemex.im.core;

/** 上传/下载进度回调。 */
public interface ImProgress {
    /** @param percent 进度百分比 */
    void onProgress(int percent);
}
