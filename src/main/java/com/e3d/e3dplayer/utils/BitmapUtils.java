/*
 * Writes a bitmap as a PNG into the shared public Pictures directory and asks the media scanner to
 * index it. It returns a file Uri that openImageWithGallery can hand to a viewer app.
 */
package com.e3d.e3dplayer.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    public static Uri saveBitmapToGallery(Context context, Bitmap bitmap, String photoName) {
        // The name gets a .png suffix; an existing file with the same name is overwritten, since
        // FileOutputStream truncates it.
        String fileName = photoName + ".png";
        OutputStream out = null;
        File file = null;
        try {
            File dirFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dirFile.exists()) {
                //不存在时创建
                dirFile.mkdirs();
            }
            file = new File(dirFile, fileName);

            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            // 最后通知图库更新
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {

                }
            });
            // The finally block closes the stream before this Uri reaches the caller; on an
            // IOException the caller gets null instead.
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void openImageWithGallery(Context context, Uri imageUri) {
        Intent action = new Intent(Intent.ACTION_VIEW);
        action.setDataAndType(imageUri, "image/*");
        // Lets the receiving app read the content behind the Uri passed as data.
        action.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(action);
    }

}
