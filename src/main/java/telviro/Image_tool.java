package telviro;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Bitmap helpers of the 2D-to-3D path.
 */
public final class Image_tool {

    /** RGB bytes (uint8 model input), row by row. */
    public static ByteBuffer convertBitmapToByteBuffer(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * 3).order(ByteOrder.nativeOrder());
        for (int p : pixels) {
            buffer.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p);
        }
        buffer.rewind();
        return buffer;
    }

    /**
     * Side-by-side test: the left and right halves look alike (mean channel difference over a
     * 32x32 sample grid below 24).
     */
    public static boolean isSBS(Bitmap bitmap) {
        int half = bitmap.getWidth() / 2, h = bitmap.getHeight();
        if (half == 0 || h == 0) {
            return false;
        }
        long diff = 0;
        int samples = 0;
        for (int gy = 0; gy < 32; gy++) {
            int y = gy * h / 32;
            for (int gx = 0; gx < 32; gx++) {
                int x = gx * half / 32;
                int a = bitmap.getPixel(x, y), b = bitmap.getPixel(x + half, y);
                diff += Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff)) + Math.abs((a & 0xff) - (b & 0xff));
                samples += 3;
            }
        }
        return diff / samples < 24;
    }
}
