/*
 * Loads a model file into memory and builds a TFLite interpreter on hardware accelerators.
 * createInterpreter walks a priority list of accelerator groups, creating every delegate of a
 * group and then the interpreter, and returns the first combination that succeeds together with
 * its delegates. A failing group has its delegates closed before the next group is tried; null
 * means every group failed.
 */
package com.ixlavio.org.tensorflow.lite.classification.tflite;

import android.util.Log;
import android.util.Pair;

import com.qualcomm.qti.QnnDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Delegate;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

/**
 * Loads a model file and builds an interpreter on the first accelerator group whose delegates all
 * come up: QNN_NPU is the Qualcomm HTP through QnnDelegate, GPUv2 the TFLite GPU delegate.
 */
public final class NpuModelLoader {
    /**
     * Log tag for accelerator fallbacks.
     */
    private static final String TAG = "NpuModelLoader";

    /** The model mapped read-only, and its QNN cache token (file name and size). */
    public static Pair<MappedByteBuffer, String> loadModel(File file) throws IOException {
        // The mapping stays valid after the stream and channel are closed, so the returned buffer
        // can outlive this try block.
        try (FileInputStream in = new FileInputStream(file); FileChannel channel = in.getChannel()) {
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            // The token pairs file name and byte size, e.g. "eye.tflite" of 1048576 bytes gives
            // "eye.tflite_1048576", so a file of a different size gets a different token.
            return new Pair<>(buffer, file.getName() + "_" + file.length());
        }
    }

    /**
     * Groups are tried in array order, e.g. {{QNN_NPU}, {GPUv2}, {}} tries the NPU, then the GPU,
     * then an empty group that runs on the CPU threads alone; an empty priorities array returns
     * null. The returned delegates are not closed here and stay in use by the returned
     * interpreter.
     */
    public static Pair<Interpreter, Map<AcceleratorType, Delegate>> createInterpreter(
            MappedByteBuffer model, AcceleratorType[][] priorities, int threads,
            String nativeLibDir, String cacheDir, String token) {
        for (AcceleratorType[] group : priorities) {
            // A fresh map and Options per group keep delegates of a failed group out of the next
            // attempt.
            Map<AcceleratorType, Delegate> delegates = new HashMap<>();
            Interpreter.Options options = new Interpreter.Options();
            options.setNumThreads(threads);
            try {
                for (AcceleratorType type : group) {
                    Delegate delegate;
                    // Only QNN_NPU gets the QNN delegate; every other type, GPUv2 included, gets a
                    // GPU delegate.
                    if (type == AcceleratorType.QNN_NPU) {
                        QnnDelegate.Options qnnOptions = new QnnDelegate.Options();
                        qnnOptions.setBackendType(QnnDelegate.Options.BackendType.HTP_BACKEND);
                        // Native library dir tells the HTP backend where to find its skeleton
                        // libraries shipped with the app.
                        qnnOptions.setSkelLibraryDir(nativeLibDir);
                        qnnOptions.setHtpPerformanceMode(QnnDelegate.Options.HtpPerformanceMode.HTP_PERFORMANCE_BURST);
                        qnnOptions.setHtpPrecision(QnnDelegate.Options.HtpPrecision.HTP_PRECISION_FP16);
                        // cacheDir and the model token from loadModel name where the delegate
                        // keeps its cache for this model.
                        qnnOptions.setCacheDir(cacheDir);
                        qnnOptions.setModelToken(token);
                        delegate = new QnnDelegate(qnnOptions);
                    } else {
                        delegate = new GpuDelegate();
                    }
                    // Recorded before addDelegate so a failure from here on still closes this
                    // delegate in the catch.
                    delegates.put(type, delegate);
                    options.addDelegate(delegate);
                }
                return new Pair<>(new Interpreter(model, options), delegates);
            } catch (Throwable t) {
                Log.w(TAG, "accelerator group failed: " + t.getMessage());
                for (Delegate delegate : delegates.values()) {
                    // Each close is guarded separately so one failing close does not leave the
                    // rest open.
                    try {
                        delegate.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return null;
    }
}
