// Stand-in for the FileDownload entry point of com.qw.download (not served): looks up a
// download by URL and queues new ones through a Builder.
package com.qw.download.manager;

import com.qw.download.DownloadInfo;

public class FileDownload {

    /**
     * The download of url started in this process, or null.
     */
    public static DownloadInfo getInfo(String url) {
        return DownloadManager.getInfo(url);
    }

    public static class Builder {
        private String url;
        private String name;
        private String dir;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDir(String dir) {
            this.dir = dir;
            return this;
        }

        /**
         * The app turns resuming off; every download here starts from the first byte.
         */
        public Builder setRange(boolean range) {
            return this;
        }

        public void add() {
            String fileName = name != null ? name : url.substring(url.lastIndexOf('/') + 1);
            DownloadManager.add(url, dir, fileName);
        }
    }
}
