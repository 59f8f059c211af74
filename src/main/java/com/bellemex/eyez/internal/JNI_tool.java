/*
 * Declares static native methods implemented in the eyez-mrc library, which is loaded when the
 * class is first initialised. No state is kept on the Java side, so what each call does, and any
 * checks on array sizes or buffer types, happen entirely in native code.
 */
package com.bellemex.eyez.internal;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class JNI_tool {
    static {
        // Runs once at class initialisation; if the library cannot be loaded, initialisation fails
        // with UnsatisfiedLinkError and later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("eyez-mrc");
    }

    public static native void generate_depth_jni_v2(float [] sdsf, ByteBuffer dst_b);
    public static native void generate_depth_jni_buffer(ByteBuffer f1, ByteBuffer f2);

    public static native void generate_depth_jni_buffer_float(ByteBuffer f1, ByteBuffer f2);
    public static native void rgbaToRgb(ByteBuffer f1, ByteBuffer f2, int len);

    /**
     * Takes java.nio.Buffer rather than ByteBuffer, so any buffer subclass such as a FloatBuffer
     * can be passed; the same holds for preprocessNCHW256 and quantizeRgbNHWC.
     */
    public static native void normalize_std(Buffer f1, int te3, float std, float std2, Buffer f33);

    // img_src    RGBA_8888 的数据
    // img_dst    size = dst_width * dst_height;
    public static native void resizeImageData(int[] img_src, int src_width, int src_height, int[] img_dst, int dst_width, int dst_height);
    public static native void resizeImageData_not_linear(int[] img_src, int src_width, int src_height, int[] img_dst, int dst_width, int dst_height);


    // img_src_rgba         RGBA_8888 的数据
    // img_dst_rgb          img_dst_rgb.length = src_width * src_height * 3
    public static native void rotateRGBData90(int[] img_src_rgba, int[] img_dst_rgb, int width, int height);
    /**
     * The 180 and 270 variants take the same arguments in the same order as rotateRGBData90.
     */
    public static native void rotateRGBData180(int[] img_src_rgba, int[] img_dst_rgb, int width, int height);
    public static native void rotateRGBData270(int[] img_src_rgba, int[] img_dst_rgb, int width, int height);
    public static native void crop_rect(int[] originalImage,
                                        int originalWidth, int originalHeight,
                                        int left, int top, int cropWidth, int cropHeight,
                                        int[] croppedImage);
    public static native void cropBitmap(Bitmap src, int[] dst, int offset_x, int offset_y, int TargetWidth, int TargetHeight);

    // img_src_rgba         RGBA_8888 的数据
    public static native void setBright(int[] img_src_rgba, float light_x);
    /**
     * These four loaders share the pixel array, bitmap size, clip_min and img_width arguments and
     * differ only in the destination element type: float, int, or byte for the two gray variants.
     */
    public static native void load_bitmap_normize_datas(int[] bitmap_pixel, int bitmap_width, int bitmap_height, int clip_min,int img_width,float[] img_n_dst);
    public static native void load_bitmap_normize_datas_int(int[] bitmap_pixel, int bitmap_width, int bitmap_height, int clip_min,int img_width,int[] img_n_dst);

    public static native void load_bitmap_normize_datas_gray(int[] bitmap_pixel, int bitmap_width, int bitmap_height, int clip_min,int img_width,byte[] img_n_dst);
    public static native void load_bitmap_normize_datas_gray_uint8(int[] bitmap_pixel, int bitmap_width, int bitmap_height, int clip_min,int img_width,byte[] img_n_dst);
    /**
     * Unlike cropAndLoadGrayint8 below, this takes width before height and a single model_size
     * instead of a separate model width and height.
     */
    public static native void cropAndLoadGrayUint8(int[] bitmap_pixel,
                                                   int bitmap_width,
                                                   int bitmap_height,
                                                   int crop_x,
                                                   int crop_y,
                                                   int crop_width,
                                                   int crop_height,
                                                   int model_size,
                                                   int img_width,
                                                   byte[] img_n_dst);

    public static native float averageBright2(int[] fsf);
    public static native int count_diff_y(int[] bitmap_pixel_l, int bitmap_pixel_l_w, int bitmap_pixel_l_h, int src_x, int src_y, int threshold);
    public static native void concatFloatArray2(ByteBuffer f1, float[] f2, float[] f3, int initialPosition);

    /**
     * The buffer helpers below pair a ByteBuffer with a Java array and an int start position;
     * write_buffer_uint8 also has a four-argument overload taking offset and length, picked by
     * argument count.
     */
    public static native void write_buffer(ByteBuffer f1, float[] f2, int initialPosition);
    public static native void write_buffer_int8(ByteBuffer f1, byte[] f2, int initialPosition);
    public static native void write_buffer_uint8(ByteBuffer f1, byte[] f2, int initialPosition);
    public static native void write_buffer_rgb_uint8(ByteBuffer f1, int[] f2, int initialPosition);
    public static native void byte_buffer_to_byte(ByteBuffer f1, byte[] f2, int initialPosition);
    public static native void byte_buffer_to_float(ByteBuffer f1, float[] f2, int initialPosition);
    public static native void set_buffer(ByteBuffer f1, int[] f2, float f3, float std);

    /**
     * Y has its own row stride, while U and V share one row stride and one pixel stride; width and
     * height give the image size.
     */
    public static native void convertYUV420ToARGB8888_buffer(ByteBuffer yData,
                                                             ByteBuffer uData,
                                                             ByteBuffer vData,
                                                             int[] out,
                                                             int width,
                                                             int height,
                                                             int yRowStride,
                                                             int uvRowStride,
                                                             int uvPixelStride);

    /**
     * Takes the same arguments as convertYUV420ToARGB8888_buffer plus scale_w and scale_h at the
     * end.
     */
    public static native void convertYUV420ToARGB8888_scale_buffer(ByteBuffer yData,
                                                                   ByteBuffer uData,
                                                                   ByteBuffer vData,
                                                                   int[] out,
                                                                   int width,
                                                                   int height,
                                                                   int yRowStride,
                                                                   int uvRowStride,
                                                                   int uvPixelStride,
                                                                   int scale_w,
                                                                   int scale_h);
    public static native void convertY_To_ARGB8888_buffer(ByteBuffer yData,
                                                          int[] out,
                                                          int width,
                                                          int height,
                                                          int yRowStride);

    /**
     * Despite the gray name, this takes all three planes and the same stride arguments as
     * convertYUV420ToARGB8888_buffer.
     */
    public static native void convertY_420ToGray_scale_buffer(ByteBuffer yData,
                                                          ByteBuffer uData,
                                                          ByteBuffer vData,
                                                          int[] out,
                                                          int width,
                                                          int height,
                                                          int yRowStride,
                                                          int uvRowStride,
                                                          int uvPixelStride);

    public static native void glReadPixels(int x, int y, int width, int height, int format, int type);

    /**
     * Natives the engine SDK (com.ixlavio) calls: a gray int8 crop given (image height, width,
     * crop x, y, width, height, model width, height), a uint8 write at an offset and length, the
     * quantised depth output, and the quantised NCHW / NHWC model inputs (scale, zero point).
     */
    public static native void cropAndLoadGrayint8(int[] bitmap_pixel, int bitmap_height, int bitmap_width,
                                                  int crop_x, int crop_y, int crop_width, int crop_height,
                                                  int model_width, int model_height, byte[] img_n_dst);
    public static native void write_buffer_uint8(ByteBuffer f1, byte[] f2, int offset, int length);
    /**
     * Takes zeroPoint before scale, while preprocessNCHW256 and quantizeRgbNHWC take scale before
     * zeroPoint; a swapped call fails to compile because a float cannot be passed where an int is
     * expected.
     */
    public static native void generate_depth_jni_buffer_joy(ByteBuffer f1, ByteBuffer f2, int zeroPoint, float scale);
    public static native void preprocessNCHW256(Buffer src, ByteBuffer dst, float scale, int zeroPoint);
    public static native void quantizeRgbNHWC(Buffer src, ByteBuffer dst, float scale, int zeroPoint);



}
