// Stand-in for the DownloadInfo of com.qw.download (a download library no registry serves): the
// state of one download, keyed by its URL.
package com.qw.download;

public class DownloadInfo {

    private final String url;
    private final String path;
    private volatile long contentLength = -1;
    private volatile long currentLength;
    private volatile boolean downloading;
    private volatile boolean done;

    public DownloadInfo(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public long getContentLength() {
        return contentLength;
    }

    public long getCurrentLength() {
        return currentLength;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isDone() {
        return done;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setCurrentLength(long currentLength) {
        this.currentLength = currentLength;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
