/*
 * A static facade that passes video duration and size formatting on to LocalFileUtils and to the
 * imported base library's FileUtils, not the FileUtils in this package.
 */
package com.e3d.e3dplayer.utils;

import com.e3d.e3dplayer.storage.LocalFileUtils;
import com.pelvevik.base.utitls.FileUtils;

public class FileTool {

    /**
     * Duration of a local video in milliseconds.
     */
    public static int getLocalVideoDuration(String path) {
        return LocalFileUtils.getLocalVideoDuration(path);
    }

    public static String getFormatSize(long size) {
        return FileUtils.getFormatSize(size);
    }
}
