/*
 * Loads bitmaps from resources or content URIs and shrinks any whose longer side exceeds the
 * texture limit. It also reads a GL texture back into an upright bitmap and saves a bitmap as a
 * JPEG image entry. Both loaders finish in fit, which returns null decodes and tall-texture
 * requests unchanged. Load and save failures are logged, not thrown.
 */
package telviro;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES20;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Bitmap loading, GL texture read-back and saving pictures.
 */
public final class Android_Image_tool {

    /** Largest side of a texture unless a tall texture is allowed. */
    private static final int MAX_TEXTURE_SIZE = 4096;

    public static Bitmap get_bitmap(Context context, int resId) {
        return get_bitmap(context, resId, false);
    }

    public static Bitmap get_bitmap(Context context, int resId, boolean useTallTex) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the file's own pixel size instead of rescaling it for the screen density
        // first.
        options.inScaled = false;
        return fit(BitmapFactory.decodeResource(context.getResources(), resId, options), useTallTex);
    }

    public static Bitmap getBitmap(Context context, Uri uri, boolean useTallTex) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A missing URI throws into the catch; undecodable data decodes to null, which fit
            // returns unchanged.
            return fit(BitmapFactory.decodeStream(in), useTallTex);
        } catch (Exception e) {
            Log.e("TTT", "getBitmap " + uri + ": " + e.getMessage());
            return null;
        }
    }

    private static Bitmap fit(Bitmap bitmap, boolean useTallTex) {
        if (bitmap == null || useTallTex) {
            return bitmap;
        }
        int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (max <= MAX_TEXTURE_SIZE) {
            return bitmap;
        }
        // For example, 8000x6000 gives a scale of 4096/8000 = 0.512, so 4096x3072 after rounding;
        // both sides shrink by one factor, which keeps the aspect ratio.
        float scale = MAX_TEXTURE_SIZE / (float) max;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /** Reads a 2D texture back through a framebuffer (GL thread only). */
    public static Bitmap saveTexture(int texture, int width, int height) {
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        // Four bytes per pixel for the RGBA bytes read below, in native byte order.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The copy reads from the buffer's position, so it is set back to zero first.
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        Matrix flip = new Matrix();
        // GL rows start at the bottom, so a vertical mirror puts the first row at the top.
        flip.postScale(1, -1);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
    }

    /** Saves a JPEG into Pictures through MediaStore. */
    public static void save_bitmap_to_picture(Context context, Bitmap bitmap, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return;
        }
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // Quality 95 of 100; a false result is turned into an exception so the same cleanup
            // runs.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("compress returned false");
            }
        } catch (Exception e) {
            Log.e("TTT", "save_bitmap_to_picture " + name + ": " + e.getMessage());
            // Removes the entry inserted above so no empty picture is left behind.
            context.getContentResolver().delete(uri, null, null);
        }
    }
}
