/*
 * Byte and file helpers: a big-endian integer and padded-string reader built on a loop that reads
 * exact byte counts, whole-file and raw-resource readers, private file saving, name-suffix
 * directory scans and a permission check. The stream readers throw IllegalStateException on short
 * or failing input, while the whole-file readers return null.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte and file helpers of the qasc reader (big-endian ints, 4-byte aligned strings).
 */
public final class FileUtil {

    /**
     * Callback of scanRecursive, called for each matching file in walk order.
     */
    public interface FileCallback {
        /** Returns true to stop the scan. */
        boolean onFile(File file);
    }

    /**
     * Loops because a single read may return fewer bytes than asked; end of stream before count
     * bytes throws, and an IOException is rethrown unchecked.
     */
    public static byte[] readBytes(InputStream stream, int count) {
        byte[] buffer = new byte[count];
        try {
            int read = 0;
            while (read < count) {
                int n = stream.read(buffer, read, count - read);
                if (n < 0) throw new IllegalStateException("Unexpected end of stream");
                read += n;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return buffer;
    }

    public static int readInt(InputStream stream) {
        byte[] b = readBytes(stream, 4);
        // Big-endian: bytes 00 00 01 02 give 258; the 0xff masks stop sign extension of bytes
        // above 0x7f.
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
    }

    /** A length, the bytes, then padding up to a 4-byte boundary. */
    public static String readString(InputStream stream) {
        int len = readInt(stream);
        // Decoded with the platform default charset.
        String s = new String(readBytes(stream, len));
        // + binds tighter than &, so this is ((len + 7) & ~3) - 4 - len, the padding to the next
        // multiple of 4: len 5 gives 12 - 4 - 5 = 3, len 4 gives 8 - 4 - 4 = 0, len 0 gives 0.
        int align = (len + 7 & ~3) - 4 - len;
        if (align > 0) {
            readBytes(stream, align);
        }
        return s;
    }

    public static byte[] intToBytes(int value) {
        // Inverse of readInt: 258 gives {0, 0, 1, 2}.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Returns null when the file cannot be opened or read.
     */
    public static byte[] readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Catches every Exception, a missing resource id included, and returns null.
     */
    public static byte[] readRawResource(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            return readAll(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Stops at -1, the end of stream; a 0 return cannot occur with a non-empty buffer.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Saves into the app's private files. */
    public static void saveFile(Context context, String name, byte[] data) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /** Files directly in dir whose name ends with filter. */
    public static List<File> scanDirectory(String filter, File dir) {
        List<File> found = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Suffix match is case-sensitive and directories are never included.
                if (f.isFile() && f.getName().endsWith(filter)) found.add(f);
            }
        }
        return found;
    }

    /** Walks dir and its sub folders; returns true when the callback stopped the scan. */
    public static boolean scanRecursive(String filter, File dir, FileCallback callback) {
        File[] files = dir.listFiles();
        if (files == null) return false;
        for (File f : files) {
            if (f.isDirectory()) {
                if (scanRecursive(filter, f, callback)) return true;
            } else if (f.getName().endsWith(filter) && callback.onFile(f)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
