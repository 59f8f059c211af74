/*
 * JNI bridge to the native "rknn-lib" library; loadLibrary loads it at most once, and create_rknn
 * returns a handle, which callers treat as failed when 0, passed to inference and release.
 */
package telviro;

import java.nio.Buffer;

public class Rknn_tool {
    private static boolean loaded = false;
    public static void loadLibrary(){
        if(!loaded){
            loaded=true;
            System.loadLibrary("rknn-lib");
        }

    }
    public native static long create_rknn(byte[] model, int length);
    public static native void recognizeImage_npu(long rknn, Buffer normal_unit8_buffer, float[] result);
    public static native void recognizeImage_npu_direct(long rknn, Buffer normal_unit8_buffer, Buffer result);

    public native static void release(long rknn);

}
