/*
 * Saves, reads and deletes text files in the shared Documents folder through the MediaStore Files
 * collection instead of file paths. Saving inserts a new row and writes to its URI. Reading takes
 * the first name match whose relative path contains "Documents". Deleting removes the first row
 * whose name and path match exactly. All three methods catch and log their exceptions, so callers
 * see a failure only as a null read or an unchanged store.
 */
package telviro;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class MediaStoreFiles {
    public static void deleteDocument(Context context, String filename) {
        try {
            Uri collection = MediaStore.Files.getContentUri("external");
            String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ? AND " +
                               MediaStore.Files.FileColumns.RELATIVE_PATH + " = ?";
            // The trailing slash matches RELATIVE_PATH in the form MediaStore stores it,
            // "Documents/", even though saveDocument writes the path without one.
            String[] selectionArgs = new String[] { filename, Environment.DIRECTORY_DOCUMENTS + "/" };

            String[] projection = new String[] { MediaStore.MediaColumns._ID };

            try (Cursor cursor = context.getContentResolver().query(collection, projection, selection, selectionArgs, null)) {
                // Only the first match is deleted; other files with the same name stay.
                if (cursor != null && cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                    Uri deleteUri = ContentUris.withAppendedId(collection, id);
                    context.getContentResolver().delete(deleteUri, null, null);
                }
            }
        } catch (Exception e) {
            Log.e("TTT", "刪除檔案失敗: " + e.toString());
        }
    }
    public static void saveDocument(Context context, String filename, String data) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS);

            ContentResolver resolver = context.getContentResolver();
            Uri collection = MediaStore.Files.getContentUri("external");

            // Each call adds a new row, and nothing here removes an older file of the same name,
            // so overwriting a file needs deleteDocument first.
            Uri newFileUri = resolver.insert(collection, values);
            if (newFileUri == null) {
                return;
            }

            try (OutputStream output = resolver.openOutputStream(newFileUri)) {
                if (output != null) {
                    // getBytes() uses the platform charset, which is UTF-8 on Android.
                    output.write(data.getBytes());
                }
            }
        } catch (Exception e) {
            Log.e("TTT", e.toString());
        }
    }

    public static String readDocument(Context context, String filename) {
        String data = null;
        Uri collection = MediaStore.Files.getContentUri("external");
        // The query filters by name only; the Documents check runs on each row below.
        String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + "=?";
        String[] selectionArgs = new String[]{filename};

        // A null projection returns every column, including _ID and RELATIVE_PATH.
        try (Cursor cursor = context.getContentResolver().query(collection, null, selection, selectionArgs, null)) {
            if (cursor == null) {
                return data;
            }

            while (cursor.moveToNext()) {
                int idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                int pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);

                if (idColumn == -1 || pathColumn == -1) continue;

                long id = cursor.getLong(idColumn);
                String path = cursor.getString(pathColumn);

                // contains rather than equals, so a subfolder path such as "Documents/notes/" also
                // matches.
                if (path != null && path.contains("Documents")) {
                    Uri fileUri = ContentUris.withAppendedId(collection, id);

                    StringBuilder sb = new StringBuilder();
                    // Lines are rejoined with "\n" and no trailing newline: a file holding
                    // "a\r\nb\n" reads back as "a\nb".
                    boolean firstLine = true;

                    try (InputStream inputStream = context.getContentResolver().openInputStream(fileUri)) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                if (!firstLine) {
                                    sb.append("\n");
                                }
                                sb.append(line);
                                firstLine = false;
                            }
                            data = sb.toString();
                        }
                    } catch (IOException e) {
                        // On a read error, try the next matching file
                        Log.e("TTT", "Error reading file stream", e);
                        // Only an IOException moves on to the next row; any other exception ends
                        // the search in the outer catch, with the result still null.
                        continue;
                    }
                    // The first readable match wins; no sort order is given, so which duplicate
                    // gets read depends on the provider.
                    break;
                }
            }
        } catch (Exception exception) {
            Log.e("TTT", exception.toString());
        }

        // null if no row matches or none can be read; an empty file gives "".
        return data;
    }

}
