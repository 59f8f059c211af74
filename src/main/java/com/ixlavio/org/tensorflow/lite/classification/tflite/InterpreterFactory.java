/*
 * Builds TensorFlow Lite interpreters for a model stored as a raw resource, one static method per
 * backend: CPU through XNNPACK, GPU with CPU fallback, NNAPI, and QNN through NpuModelLoader. On
 * success each returns an InterpreterHolder that carries the interpreter together with the
 * delegates it uses, so the caller can release both with one close. On failure the methods log and
 * return null, and their catch blocks close the interpreter and delegates already built. Thread
 * counts come from the core count via chooseThreadCount.
 */
package com.ixlavio.org.tensorflow.lite.classification.tflite;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.nio.MappedByteBuffer;
import java.util.Map;

import org.tensorflow.lite.Delegate;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.nnapi.NnApiDelegate;

import telviro.ResourceUtils;

public final class InterpreterFactory {

    /**
     * Maps core count to threads: 8 cores give 4, 4 or 5 give 2, and 1 to 3 give 1.
     */
    private static int chooseThreadCount() {
        int cores = Runtime.getRuntime().availableProcessors();
        if (cores >= 6) return 4;
        if (cores >= 4) return 2;
        return 1;
    }

    // CPU（XNNPACK）建立函式：
    // - 優先嘗試自建 XNNPACK delegate（帶明確執行緒數）
    // - 建立失敗退回預設 XNNPACK
    public static InterpreterHolder createCpuInterpreter(Context ctx, String modelAssetName, String tag) {
        Interpreter interpreter = null;
        Delegate delegate = null;
        try {
            // The resource name is the file name without its extension, e.g. model.tflite becomes
            // model.
            File model = ResourceUtils.getFileFromRaw(ctx, modelAssetName.replace(".tflite", ""), modelAssetName);
            int threads = chooseThreadCount();

            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(threads);

            // CPU 優先嘗試自建 XNNPACK delegate（帶明確執行緒數）；失敗再退回預設 XNNPACK。
            delegate = XnnpackThreadFix.createDelegate(threads);
            if (delegate != null) {
                // The built-in XNNPACK is switched off so it is not applied on top of the added
                // delegate.
                options.setUseXNNPACK(false);
                options.addDelegate(delegate);
                Log.i(tag, "使用自建 XNNPACK delegate（" + threads + " 緒）");
            } else {
                options.setUseXNNPACK(true);
                Log.i(tag, "使用預設 XNNPACK（" + threads + " 緒）");
            }

            // Throws for an unreadable model or a delegate that cannot be applied; the catch below
            // turns that into null.
            interpreter = new Interpreter(model, options);

            InterpreterHolder pack = new InterpreterHolder();
            pack.interpreter = interpreter;
            pack.delegate = delegate;
            return pack;
        } catch (Throwable t) {
            Log.e(tag, "CPU 初始化異常: " + t.getMessage(), t);
            // Each cleanup step has its own try, so a failing close neither stops the next step
            // nor the null return.
            try {
                if (interpreter != null) interpreter.close();
            } catch (Throwable ignore) {
            }
            try {
                if (delegate != null) delegate.close();
                XnnpackThreadFix.destroyDelegate(delegate);
            } catch (Throwable ignore) {
            }
            return null;
        }
    }


    /**
     * Tries the GPU delegate first and, if constructing it throws, falls back on the same options
     * object to the CPU setup used by createCpuInterpreter.
     */
    public static InterpreterHolder createGpuInterpreter(Context ctx, String modelAssetName, String tag) {
        Interpreter interpreter = null;
        Delegate delegate = null; // 用 Delegate；內部可能是 GpuDelegate 或 XNNPACK delegate
        try {
            File model = ResourceUtils.getFileFromRaw(ctx, modelAssetName.replace(".tflite", ""), modelAssetName);

            int threads = chooseThreadCount();

            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(threads);

            try {
                GpuDelegate.Options gpuOptions = new GpuDelegate.Options();
                // Lets the GPU compute in reduced precision such as FP16 for speed.
                gpuOptions.setPrecisionLossAllowed(true);
                gpuOptions.setInferencePreference(
                        GpuDelegate.Options.INFERENCE_PREFERENCE_SUSTAINED_SPEED);
                delegate = new GpuDelegate(gpuOptions);
                options.addDelegate(delegate);
                Log.i(tag, "使用 GPU delegate");
            } catch (Throwable tGpu) {
                Log.w(tag, "GPU delegate 建立失敗，降級 CPU: " + tGpu.getMessage(), tGpu);
                // 改用自建 XNNPACK delegate（帶明確執行緒數）；失敗再退回預設 XNNPACK。
                delegate = XnnpackThreadFix.createDelegate(threads);
                if (delegate != null) {
                    options.setUseXNNPACK(false);
                    options.addDelegate(delegate);
                    Log.i(tag, "降級使用自建 XNNPACK delegate（" + threads + " 緒）");
                } else {
                    options.setUseXNNPACK(true);
                    Log.i(tag, "降級使用預設 XNNPACK（" + threads + " 緒）");
                }
            }

            interpreter = new Interpreter(model, options);

            InterpreterHolder pack = new InterpreterHolder();
            pack.interpreter = interpreter;
            // The delegate here may be a GpuDelegate, the native XNNPACK delegate, or null when
            // the built-in XNNPACK is used.
            pack.delegate = delegate;
            return pack;

        } catch (Throwable t) {
            Log.e(tag, "GPU 初始化異常: " + t.getMessage(), t);
            try {
                if (interpreter != null) interpreter.close();
            } catch (Throwable ignore) {
            }
            try {
                if (delegate != null) delegate.close();
                XnnpackThreadFix.destroyDelegate(delegate);
            } catch (Throwable ignore) {
            }
            return null;
        }
    }


    /**
     * Builds an interpreter with an NNAPI delegate; there is no CPU fallback, so any failure
     * returns null.
     */
    public static InterpreterHolder createNpuInterpreter(Context ctx, String modelAssetName, String tag) {
        // NNAPI 需要 API 29 以上
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below API 29 the method returns null without touching the model.
            Log.w(tag, "NNAPI 需要 API 29+ (目前 " + Build.VERSION.SDK_INT + ")，略過");
            return null;
        }

        Interpreter interpreter = null;
        Delegate delegate = null;
        try {
            File model = ResourceUtils.getFileFromRaw(ctx, modelAssetName.replace(".tflite", ""), modelAssetName);

            Interpreter.Options options = new Interpreter.Options();
            // Threads still apply to operations NNAPI does not take over, which run on the CPU.
            options.setNumThreads(chooseThreadCount());

            NnApiDelegate.Options nnOptions = new NnApiDelegate.Options();
            nnOptions.setExecutionPreference(
                    NnApiDelegate.Options.EXECUTION_PREFERENCE_SUSTAINED_SPEED);
            delegate = new NnApiDelegate(nnOptions);
            options.addDelegate(delegate);

            interpreter = new Interpreter(model, options);

            InterpreterHolder pack = new InterpreterHolder();
            pack.interpreter = interpreter;
            pack.delegate = delegate;
            return pack;

        } catch (Throwable t) {
            Log.e(tag, "NPU 初始化異常: " + t.getMessage(), t);
            try {
                if (interpreter != null) interpreter.close();
            } catch (Throwable ignore) {
            }
            try {
                if (delegate != null) delegate.close();
            } catch (Throwable ignore) {
            }
            return null;
        }

    }

    /**
     * Requests only the QNN NPU accelerator from NpuModelLoader; the holder carries the resulting
     * delegate map in qnnDelegates and leaves delegate null.
     */
    public static InterpreterHolder createQnnInterpreter(Context ctx, String modelAssetName, String tag) {
        // This lookup sits outside any try, so its exceptions reach the caller instead of becoming
        // null.
        File model = ResourceUtils.getFileFromRaw(ctx, modelAssetName.replace(".tflite", ""), modelAssetName);

        Pair<MappedByteBuffer, String> fd_file_len;
        try {
            // The Pair holds the mapped model in first and a string that is passed on as the last
            // argument of createInterpreter.
            fd_file_len = NpuModelLoader.loadModel(model);
        } catch (Exception e) {
            Log.e(tag, "QNN 模型載入失敗: " + e.getMessage());

            return null;
        }
        File folder = new File(ctx.getApplicationInfo().nativeLibraryDir);
        File[] listOfFiles = folder.listFiles();
        // Checks only that the native library directory holds at least one file; a missing
        // directory yields null from listFiles and also returns null.
        if(listOfFiles == null || listOfFiles.length == 0){
            Log.e(tag, "QNN libraries not found in: " + ctx.getApplicationInfo().nativeLibraryDir);

            return null;
        }
        Interpreter interpreter = null;
        Map<AcceleratorType, Delegate> niterpreterMap = null;
        try {

            Pair<Interpreter, Map<AcceleratorType, Delegate>> result = NpuModelLoader.createInterpreter(
                    fd_file_len.first,
                    new AcceleratorType[][]{
                            new AcceleratorType[]{AcceleratorType.QNN_NPU},
                    },
                    1,
                    ctx.getApplicationInfo().nativeLibraryDir,
                    ctx.getCacheDir().getAbsolutePath(),
                    fd_file_len.second
            );
            if (result == null || result.first == null) {
                Log.e(tag, "QNN 初始化失敗: 解釋器創建返回 null");
                return null;
            }
            interpreter = result.first;
            niterpreterMap = result.second;
            // An empty map means no QNN delegate was applied, so the interpreter is closed and
            // null returned instead of a CPU-only interpreter.
            if (niterpreterMap == null || niterpreterMap.isEmpty()) {
                Log.e(tag, "NO QNN: 未找到 QNN delegate");
                try {
                    interpreter.close();
                } catch (Throwable ignore) {
                }
                return null;
            }
            InterpreterHolder pack = new InterpreterHolder();
            pack.interpreter = interpreter;
            pack.qnnDelegates = niterpreterMap;
            Log.i(tag, "QNN Delegate 建立成功: " + niterpreterMap);
            return pack;
        } catch (Throwable t) {
            Log.e(tag, "QNN 初始化異常: " + t.getMessage(), t);
            try {
                if (interpreter != null) interpreter.close();
            } catch (Throwable ignore) {
            }
            // Delegates are closed after the interpreter, each in its own try so one failure does
            // not skip the rest.
            if (niterpreterMap != null) {
                for (Delegate d : niterpreterMap.values()) {
                    if (d != null) {
                        try {
                            d.close();
                        } catch (Throwable ignore) {
                        }
                    }
                }
            }
            return null;
        }
    }
}
