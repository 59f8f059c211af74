/*
 * Turns a shared Uri into a local File in three tiers. A file scheme uses its path directly.
 * Otherwise the content provider is queried for a readable DATA path. If that fails, the stream is
 * copied to a file named from the display name. A failed copy deletes the partial file and returns
 * null.
 */
package com.e3d.e3dplayer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * The file behind a shared uri: a file uri's path, a media uri's file path, or else a copy of
     * the content under the app's "share" files folder (kept, because the play list stores the path),
     * or null when the content cannot be copied.
     */
    public static File uriToFile(Uri uri, Context context) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        // Query errors are only logged; the method then falls through to copying.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataIndex >= 0) {
                    String path = cursor.getString(dataIndex);
                    // A DATA path is used only if this process can read it; otherwise the content
                    // is copied.
                    if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
                        return new File(path);
                    }
                }
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(name)) {
            // The name falls back to the uri's last segment, or else to a timestamped name of the
            // form share_ followed by the current milliseconds.
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "share_" + System.currentTimeMillis();
        }
        // Strips any directory parts, so a name such as ../x.mp4 is saved as x.mp4 inside the
        // share folder.
        name = new File(name).getName();
        File dir = context.getExternalFilesDir("share");
        if (dir == null) {
            // Falls back to internal files when getExternalFilesDir returns null.
            dir = new File(context.getFilesDir(), "share");
        }
        dir.mkdirs();
        // An existing file with the same name is truncated and overwritten, so two shares with one
        // display name end up in one copy.
        File file = new File(dir, name);
        boolean copied = false;
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            // A null stream leaves copied false, so the empty file is deleted below.
            if (in != null) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                copied = true;
            }
        } catch (Exception e) {
            copied = false;
            e.printStackTrace();
        }
        if (!copied) {
            file.delete();
            return null;
        }
        return file;
    }
}
