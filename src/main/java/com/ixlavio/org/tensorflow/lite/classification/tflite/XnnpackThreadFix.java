/*
 * Static bridge to a native library that creates and frees XNNPACK delegates with an explicit
 * thread count. The library is loaded once in the static initializer; if that fails,
 * createDelegate returns null and probe returns a message, so callers fall back to the built-in
 * XNNPACK. Native handles are wrapped in TfliteDelegate and released through destroyDelegate.
 */
package com.ixlavio.org.tensorflow.lite.classification.tflite;

import android.util.Log;

import org.tensorflow.lite.Delegate;

/**
 * 透過 libxnnfix.so 建立可指定執行緒數的 XNNPACK delegate，
 * 包成 {@link TfliteDelegate} 交給 Interpreter.Options.addDelegate()。
 */
public final class XnnpackThreadFix {

    private static final String LOG_TAG = "XnnFix";
    /**
     * Checked by createDelegate and probe before any native call.
     */
    private static boolean libraryLoaded = false;

    static {
        try {
            System.loadLibrary("xnnfix_qas");
            libraryLoaded = true;
        } catch (Throwable t) {
            Log.e(LOG_TAG, "載入 libxnnfix.so 失敗：" + t);
        }
    }

    // JNI 方法，名稱需與原生端對應，不能更改。
    private static native long nativeCreate(int numThreads);

    private static native void nativeDelete(long handle);

    private static native String nativeProbe();

    private XnnpackThreadFix() {
    }

    /**
     * 建立可指定執行緒數的 XNNPACK delegate。
     *
     * @return 成功回傳可交給 {@code Interpreter.Options#addDelegate(Delegate)} 的 Delegate；
     * 任何一環失敗回傳 {@code null}。
     */
    public static Delegate createDelegate(int numThreads) {
        if (!libraryLoaded) return null;
        long handle;
        try {
            handle = nativeCreate(numThreads);
            // A zero handle means native creation failed.
            if (handle == 0) {
                Log.e(LOG_TAG, "建立失敗（符號找不到）—— 見 XnnFix tag 的 log");
                return null;
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "nativeCreate 例外：" + t);
            return null;
        }
        return new TfliteDelegate(handle);
    }

    /**
     * 回傳原生端的符號探測結果字串。
     */
    public static String probe() {
        if (!libraryLoaded) return "libxnnfix.so 沒載入";
        try {
            String result = nativeProbe();
            Log.i(LOG_TAG, "符號探測：" + result);
            return result;
        } catch (Throwable t) {
            return "probe 失敗：" + t;
        }
    }

    /**
     * 釋放原生 delegate。呼叫後不可再使用該 delegate。可傳 {@code null}（忽略）。
     */
    public static void destroyDelegate(Delegate delegate) {
        // The instanceof test makes null and other delegate types, such as GPU or NNAPI ones,
        // no-ops.
        if (delegate instanceof TfliteDelegate) {
            nativeDelete(((TfliteDelegate) delegate).nativeHandle);
        }
    }
}
