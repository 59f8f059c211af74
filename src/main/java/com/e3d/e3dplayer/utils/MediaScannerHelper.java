/*
 * Asks the system media scanner to index files so that gallery and media apps can see them. The
 * overloads differ only in how the MIME type is supplied: none, given by the caller, or inferred
 * from the extension by getMimeType. Scanning is asynchronous, and each completion listener only
 * logs the path together with the resulting content Uri or MIME type.
 */
package com.e3d.e3dplayer.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.pelvevik.base.utitls.LogUtil;

import java.io.File;

public class MediaScannerHelper {

    /**
       * 通知相册扫描文件
     *
       * @param context 上下文
       * @param scanPath 要扫描的文件路径
     */
    public static void scanMediaFile(Context context, String scanPath) {
        // 使用Android系统的MediaScannerConnection来通知相册扫描文件
        MediaScannerConnection.scanFile(context, new String[]{scanPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // 扫描完成后的回调
                LogUtil.d("MediaScanner = Scanned " + path + ": uri=" + uri);
            }
        });
    }



    /**
       * 根据不同的媒体类型使用不同的MIME类型通知相册
     *
       * @param context 上下文
       * @param scanPath 要扫描的文件路径
       * @param mimeType MIME类型 (如: "image/png", "image/jpeg", "image/gif" 等)
     */
    public static void scanMediaFile(Context context, String scanPath, String mimeType) {
        // The path and MIME arrays are matched by index, so the single path gets exactly the given
        // type.
        MediaScannerConnection.scanFile(
                context,
                new String[]{scanPath},
                new String[]{mimeType},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        LogUtil.d("MediaScanner --Scanned " + path + ": uri=" + uri);
                    }
                }
        );
    }

    /**
       * 便捷方法：直接通过File对象通知相册扫描
     *
       * @param context 上下文
       * @param file 要扫描的文件对象
     */
    public static void scanMediaFile(Context context, File file) {
        // Uses the absolute path with no MIME type, leaving the type to the scanner.
        scanMediaFile(context, file.getAbsolutePath());
    }


    /**
       * 根据文件扩展名获取对应的MIME类型
     *
       * @param file 文件对象
       * @return 对应的MIME类型
     */
    public static String getMimeType(File file) {
        String fileName = file.getName();
        // The extension is the lowercased text after the last dot, taken only when that dot is not
        // the first character: photo.JPG gives jpg, .png gives an empty extension, and
        // archive.tar.gz gives gz.
        String extension = fileName.lastIndexOf('.') > 0
                ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase()
                : "";

        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            case "webp":
                return "image/webp";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "mp4":
                return "video/mp4";
            case "avi":
                return "video/x-msvideo";
            case "mkv":
                return "video/x-matroska";
            // Empty or unlisted extensions fall through to the wildcard type.
            default:
                return "*/*"; // 未知类型
        }
    }


    /**
       * 增强版本：根据文件类型自动选择MIME类型并通知媒体库扫描
     *
       * @param context 上下文
       * @param file 要扫描的文件对象
     */
    public static void scanMediaFileWithMime(Context context, File file) {
        // The listener below captures mimeType and logs it when the scan completes.
        String mimeType = getMimeType(file);

        MediaScannerConnection.scanFile(
                context,
                new String[]{file.getAbsolutePath()},
                new String[]{mimeType},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        LogUtil.d("MediaScanner --- Scanned " + path + " with MIME: " + mimeType);
                    }
                }
        );
    }
}
