package com.e3d.e3dplayer.event;

import com.e3d.e3dplayer.greendao.bean.VideoFile;

/**
 * Posted after a file was added to or changed in the play list, so the local library reloads.
 */
public class HomeDatasRefrshEvent {
    private final VideoFile videoFile;

    public HomeDatasRefrshEvent(VideoFile videoFile) {
        this.videoFile = videoFile;
    }

    public VideoFile getVideoFile() {
        return videoFile;
    }
}
