/*
 * Java side of a native renderer identified by a long handle. The constructor creates the handle
 * and passes two raw shader resources to native code. setSurface must come before initSurface,
 * which attaches the Surface to the handle. renderLoop runs on its own thread, uploading the
 * latest bitmap from setBitmap and drawing roughly every 16 ms until interrupted.
 */
package com.ixlavio.qas;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VulkanRenderer {

    private long handle;       // native renderer handle
    private Surface surface;


    /**
     * volatile lets the render loop see the flag set by setBitmap without taking the lock on every
     * iteration.
     */
    private volatile boolean dirty = false;

    public long getHandle() {
        return handle;
    }

    public boolean isReady() {
        return handle != 0 && surface != null;
    }

    /**
     * InterruptedException clears the interrupt flag, so break is needed to exit when the
     * interrupt arrives during sleep.
     */
    public void renderLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            if (dirty) {
                uploadPendingBitmap();
            }
            nativeDraw(handle);
            try { Thread.sleep(16); } catch (InterruptedException e) { break; }
        }
    }

    // JNI
    private static native void nativeInit(long handle, Object surface);
    private static native void nativeDestroy(long handle);
    private static native void nativeDraw(long handle);
    private static native void set_baisc_vert_frag(long handle,byte []vert, byte []frag);
    // 上传图像像素数据
    private static native void set_image_data(long handle, int[] pixels, int width, int height);

    public void setSurface(Surface surface) {
        this.surface = surface;
    }


    /**
     * 在确保 handle 和 surface 已有效的前提下调用
     */
    public void initSurface(Context context) {
        if (surface != null) {
            nativeInit(handle, surface);
        }
    }



    public void destroy() {
        nativeDestroy(handle);
    }

    private Context context;
    public VulkanRenderer(Context context) {
        this.context = context;
        // The handle exists before the shaders are passed in. Failures while reading them are
        // swallowed, leaving the renderer constructed without shaders.
        handle = nativeCreate();



        try {

            byte[] vertCode = readRawResource(context, R.raw.vert);
            byte[] fragCode = readRawResource(context, R.raw.frag);
            set_baisc_vert_frag(handle,vertCode,fragCode);
        } catch (Exception e) {

        }

    }

    private static byte[] readRawResource(Context context, int resourceId) throws IOException {

        Resources resources = context.getResources();
        try (InputStream inputStream = resources.openRawResource(resourceId);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // The resource is copied in 16 KB chunks until read returns -1.
            byte[] buffer = new byte[16 * 1024];
            int bytesRead;

            // 循环读取直到文件结尾
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            return outputStream.toByteArray();
        }
    }
    private static native long nativeCreate();

    private Bitmap pendingBitmap = null;
    /**
     * A bitmap that has not been uploaded yet is replaced, so only the latest one reaches the
     * render thread.
     */
    public synchronized void setBitmap(Bitmap bitmap) {
        this.pendingBitmap = bitmap;
        dirty = true;
    }
    // 在渲染线程调用
    private void uploadPendingBitmap() {
        Bitmap bitmap;
        synchronized (this) {
            bitmap = pendingBitmap;
            pendingBitmap = null;
            dirty = false;
        }
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            set_image_data(handle, pixels, w, h);
            bitmap.recycle();
        }
    }
}
