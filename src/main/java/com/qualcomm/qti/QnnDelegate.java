/*
 * Wraps a native QNN delegate behind the TensorFlow Lite Delegate interface, holding the native
 * handle as a long. Callers fill an Options object with a backend choice and per-backend tuning;
 * each setting is an enum whose int code the getters return. The constructor must run in a fixed
 * order: load the JNI library, initialise TensorFlow Lite, pass the whole Options object to native
 * createDelegate, then check whether the device supports the chosen backend and precision. close()
 * resets the handle to 0, and after that the methods that check the handle return early or return
 * an empty result.
 */
package com.qualcomm.qti;

import java.util.HashMap;

import org.tensorflow.lite.Delegate;
import org.tensorflow.lite.TensorFlowLite;

/**
 * TensorFlow Lite delegate backed by the native QNN delegate library.
 */
public class QnnDelegate implements Delegate, AutoCloseable {
  /** Dynamic backend enums. */
  public enum Capability {
    /**
     * These int codes go to native hasCapability and QnnDelegateHasCapability; INVALID (99) is
     * what optionsToCapability returns when no backend and precision pair matches.
     */
    HTP_RUNTIME_QUANTIZED(0),
    HTP_RUNTIME_FP16(1),
    GPU_RUNTIME(2),
    DSP_RUNTIME(3),
    INVALID(99);

    private final int value;

    private Capability(final int newValue) {
      value = newValue;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * setPerf receives these codes: performanceVote sends 0 and performanceRelease sends 1.
   */
  private enum PerformanceAction {
    PerformanceVote(0),
    PerformanceRelease(1);

    private final int value;

    private PerformanceAction(final int newValue) {
      value = newValue;
    }

    public int getValue() {
      return value;
    }
  }

  /** Options for setting up the QnnDelegate. */
  public static final class Options {

    /** qnn backend type. */
    public enum BackendType {
      /**
       * UNDEFINED_BACKEND is the default in Options, and optionsToCapability maps it to
       * Capability.INVALID.
       */
      UNDEFINED_BACKEND(0),
      GPU_BACKEND(1),
      HTP_BACKEND(2),
      DSP_BACKEND(3);

      private final int value;

      private BackendType(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    /** qnn log level. */
    public enum LogLevel {
      /**
       * getLogLevel returns these codes; the default LOG_OFF gives 0.
       */
      LOG_OFF(0),
      LOG_LEVEL_ERROR(1),
      LOG_LEVEL_WARN(2),
      LOG_LEVEL_INFO(3),
      LOG_LEVEL_VERBOSE(4),
      LOG_LEVEL_DEBUG(5);

      private final int value;

      private LogLevel(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    /** qnn profiling options. */
    public enum ProfilingOptions {
      PROFILING_OFF(0),
      BASIC_PROFILING(1),
      DETAILED_PROFILING(2),
      LINTING_PROFILING(3);

      private final int value;

      private ProfilingOptions(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    /** qnn gpu options. */
    public enum GpuPrecision {
      GPU_PRECISION_USER_PROVIDED(0),
      GPU_PRECISION_FP32(1),
      GPU_PRECISION_FP16(2),
      GPU_PRECISION_HYBRID(3);

      private final int value;

      private GpuPrecision(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    /**
     * Options defaults to GPU_PERFORMANCE_HIGH (1), not GPU_PERFORMANCE_DEFAULT.
     */
    public enum GpuPerformanceMode {
      GPU_PERFORMANCE_DEFAULT(0),
      GPU_PERFORMANCE_HIGH(1),
      GPU_PERFORMANCE_NORMAL(2),
      GPU_PERFORMANCE_LOW(3);

      private final int value;

      private GpuPerformanceMode(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    /** qnn htp options. */
    public enum HtpPerformanceMode {
      /**
       * Options defaults to HTP_PERFORMANCE_DEFAULT, so getHtpPerformanceMode returns 0 unless it
       * is set.
       */
      HTP_PERFORMANCE_DEFAULT(0),
      HTP_PERFORMANCE_SUSTAINED_HIGH_PERFORMANCE(1),
      HTP_PERFORMANCE_BURST(2),
      HTP_PERFORMANCE_HIGH_PERFORMANCE(3),
      HTP_PERFORMANCE_POWER_SAVER(4),
      HTP_PERFORMANCE_LOW_POWER_SAVER(5),
      HTP_PERFORMANCE_HIGH_POWER_SAVER(6),
      HTP_PERFORMANCE_LOW_BALANCE(7),
      HTP_PERFORMANCE_BALANCE(8);

      private final int value;

      private HtpPerformanceMode(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    public enum DspPerformanceMode {
      DSP_PERFORMANCE_DEFAULT(0),
      DSP_PERFORMANCE_SUSTAINED_HIGH_PERFORMANCE(1),
      DSP_PERFORMANCE_BURST(2),
      DSP_PERFORMANCE_HIGH_PERFORMANCE(3),
      DSP_PERFORMANCE_POWER_SAVER(4),
      DSP_PERFORMANCE_LOW_POWER_SAVER(5),
      DSP_PERFORMANCE_HIGH_POWER_SAVER(6),
      DSP_PERFORMANCE_LOW_BALANCE(7),
      DSP_PERFORMANCE_BALANCE(8);

      private final int value;

      private DspPerformanceMode(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    public enum HtpPerfCtrlStrategy {
      HTP_PERF_CTRL_MANUAL(0),
      HTP_PERF_CTRL_AUTO(1);

      private final int value;

      private HtpPerfCtrlStrategy(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    public enum DspPerfCtrlStrategy {
      DSP_PERF_CTRL_MANUAL(0),
      DSP_PERF_CTRL_AUTO(1);

      private final int value;

      private DspPerfCtrlStrategy(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    public enum HtpPdSession {
      HTP_PD_SESSION_UNSIGNED(0),
      HTP_PD_SESSION_SIGNED(1);

      private final int value;

      private HtpPdSession(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    public enum DspPdSession {
      DSP_PD_SESSION_UNSIGNED(0),
      DSP_PD_SESSION_SIGNED(1),
      DSP_PD_SESSION_ADAPTIVE(2);

      private final int value;

      private DspPdSession(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    /**
     * Only this HTP setting affects the capability check: QUANTIZED maps to HTP_RUNTIME_QUANTIZED,
     * FP16 (the default) to HTP_RUNTIME_FP16.
     */
    public enum HtpPrecision {
      HTP_PRECISION_QUANTIZED(0),
      HTP_PRECISION_FP16(1);

      private final int value;

      private HtpPrecision(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    /**
     * Options defaults to HTP_CONV_HMX_ON. This value is set only through setHtpUseConvHmx, not
     * setHtpOptions.
     */
    public enum HtpUseConvHmx {
      HTP_CONV_HMX_OFF(0),
      HTP_CONV_HMX_ON(1);

      private final int value;

      private HtpUseConvHmx(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    public enum HtpUseFoldRelu {
      HTP_FOLD_RELU_OFF(0),
      HTP_FOLD_RELU_ON(1);

      private final int value;

      private HtpUseFoldRelu(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    public enum HtpOptimizationStrategy {
      HTP_OPTIMIZE_FOR_INFERENCE(0),
      HTP_OPTIMIZE_FOR_PREPARE(1),
      HTP_OPTIMIZE_FOR_INFERENCE_O3(2);

      private final int value;

      private HtpOptimizationStrategy(final int newValue) {
        value = newValue;
      }

      public int getValue() {
        return value;
      }
    }

    /** Custom op package. */
    public static final class OpPackageInfo {

      private String opPackageName;
      private String opPackagePath;
      private String interfaceProvider;
      private String opPackageTarget;
      /**
       * The constructor always replaces this null with a copy of the caller's map.
       */
      private HashMap<String, String> opPackageOpsMap = null;

      public OpPackageInfo(
        String packageName,
        String packagePath,
        String interfaceProvider,
        String target,
        HashMap<String, String> opPackageOpsMap) {
        this.opPackageName = packageName;
        this.opPackagePath = packagePath;
        this.interfaceProvider = interfaceProvider;
        this.opPackageTarget = target;
        // The map is copied, so later edits to the caller's map do not reach this object; a null
        // map throws NullPointerException here.
        this.opPackageOpsMap = new HashMap<>(opPackageOpsMap);
      }

      public String getOpPackageName() {
        return this.opPackageName;
      }

      public String getOpPackagePath() {
        return this.opPackagePath;
      }

      public String getInterfaceProvider() {
        return this.interfaceProvider;
      }

      public String getOpPackageTarget() {
        return this.opPackageTarget;
      }

      /**
       * Returns the internal copy itself, so changes made through it alter this OpPackageInfo.
       */
      public HashMap<String, String> getOpsMap() {
        return this.opPackageOpsMap;
      }
    }

    /**
     * Each enum field has a non-null default, so every int getter works on a fresh Options;
     * setting any of them to null makes its getter throw NullPointerException.
     */
    private BackendType backendType = BackendType.UNDEFINED_BACKEND;
    private String libraryPath = null;
    private String skelLibraryDir = null;
    private GpuPrecision gpuPrecision = GpuPrecision.GPU_PRECISION_USER_PROVIDED;
    private GpuPerformanceMode gpuPerformanceMode = GpuPerformanceMode.GPU_PERFORMANCE_HIGH;
    private HtpPerformanceMode htpPerformanceMode = HtpPerformanceMode.HTP_PERFORMANCE_DEFAULT;
    private HtpPrecision htpPrecision = HtpPrecision.HTP_PRECISION_FP16;
    private HtpPdSession htpPdSession = HtpPdSession.HTP_PD_SESSION_UNSIGNED;
    private HtpOptimizationStrategy htpOptimizationStrategy = HtpOptimizationStrategy.HTP_OPTIMIZE_FOR_INFERENCE;
    private HtpPerfCtrlStrategy htpPerfCtrlStrategy = HtpPerfCtrlStrategy.HTP_PERF_CTRL_MANUAL;
    private HtpUseConvHmx htpUseConvHmx = HtpUseConvHmx.HTP_CONV_HMX_ON;
    private HtpUseFoldRelu htpUseFoldRelu = HtpUseFoldRelu.HTP_FOLD_RELU_OFF;
    private DspPerformanceMode dspPerformanceMode = DspPerformanceMode.DSP_PERFORMANCE_DEFAULT;
    private DspPdSession dspPdSession = DspPdSession.DSP_PD_SESSION_UNSIGNED;
    private DspPerfCtrlStrategy dspPerfCtrlStrategy = DspPerfCtrlStrategy.DSP_PERF_CTRL_MANUAL;
    private LogLevel logLevel = LogLevel.LOG_OFF;
    private ProfilingOptions profiling = ProfilingOptions.PROFILING_OFF;
    /**
     * Stays null until setOpPackageOptions runs; getOpPackageInfosLength reports 0 in that case.
     */
    private OpPackageInfo[] opPackageInfos = null;
    private String cacheDir = null;
    private String modelToken = null;
    /**
     * Null until set. setSkipNodeIds and setSkipOps ignore null, so once these arrays are set they
     * cannot be cleared back to null.
     */
    private int[] skipNodeIds = null;
    private int[] skipOps = null;

    public int getBackendType() {
      return backendType.getValue();
    }

    public String getLibraryPath() {
      return libraryPath;
    }

    public String getSkelLibraryDir() {
      return skelLibraryDir;
    }

    public int getGpuPrecision() {
      return gpuPrecision.getValue();
    }

    public int getGpuPerformanceMode() {
      return gpuPerformanceMode.getValue();
    }

    public int getHtpPerformanceMode() {
      return htpPerformanceMode.getValue();
    }

    public int getHtpPrecision() {
      return htpPrecision.getValue();
    }

    public int getHtpUseConvHmx() {
      return htpUseConvHmx.getValue();
    }

    public int getHtpUseFoldRelu() {
      return htpUseFoldRelu.getValue();
    }

    public int getHtpPdSession() {
      return htpPdSession.getValue();
    }

    public int getHtpOptimizationStrategy() {
      return htpOptimizationStrategy.getValue();
    }

    public int getHtpPerfCtrlStrategy() {
      return htpPerfCtrlStrategy.getValue();
    }

    public int getDspPerformanceMode() {
      return dspPerformanceMode.getValue();
    }

    public int getDspPdSession() {
      return dspPdSession.getValue();
    }

    public int getDspPerfCtrlStrategy() {
      return dspPerfCtrlStrategy.getValue();
    }

    public int getLogLevel() {
      return logLevel.getValue();
    }

    public int getProfiling() {
      return profiling.getValue();
    }

    public String getCacheDir() {
      return cacheDir;
    }

    public String getModelToken() {
      return modelToken;
    }

    /**
     * Gives a count without a null check: 0 when no packages were set, otherwise the array length.
     */
    public int getOpPackageInfosLength() {
      return opPackageInfos == null ? 0 : opPackageInfos.length;
    }

    /**
     * Returns the internal array, not a copy, and may be null.
     */
    public OpPackageInfo[] getOpPackageInfos() {
      return opPackageInfos;
    }

    public int[] getSkipNodeIds() {
      return skipNodeIds;
    }

    public int[] getSkipOps() {
      return skipOps;
    }

    /**
     * No setter validates its argument; a null enum is stored and only fails later, when its
     * getter calls getValue.
     */
    public void setBackendType(BackendType newValue) {
      backendType = newValue;
    }

    public void setLibraryPath(String newValue) {
      libraryPath = newValue;
    }

    public void setSkelLibraryDir(String newValue) {
      skelLibraryDir = newValue;
    }

    /**
     * Sets both GPU fields at once; same effect as calling setGpuPerformanceMode and
     * setGpuPrecision separately.
     */
    public void setGpuOptions(GpuPerformanceMode performanceMode, GpuPrecision precision) {
      gpuPerformanceMode = performanceMode;
      gpuPrecision = precision;
    }

    public void setGpuPerformanceMode(GpuPerformanceMode newValue) {
      gpuPerformanceMode = newValue;
    }

    public void setGpuPrecision(GpuPrecision newValue) {
      gpuPrecision = newValue;
    }

    /**
     * Covers four HTP fields; conv HMX, fold ReLU and perf-control strategy keep their own values
     * and need their own setters.
     */
    public void setHtpOptions(HtpPerformanceMode performanceMode, HtpPrecision precision, HtpPdSession pdSession, HtpOptimizationStrategy optimizationStrategy) {
      htpPerformanceMode = performanceMode;
      htpPrecision = precision;
      htpPdSession = pdSession;
      htpOptimizationStrategy = optimizationStrategy;
    }

    public void setHtpPerformanceMode(HtpPerformanceMode newValue) {
      htpPerformanceMode = newValue;
    }

    public void setHtpPrecision(HtpPrecision newValue) {
      htpPrecision = newValue;
    }

    public void setHtpUseConvHmx(HtpUseConvHmx newValue) {
      htpUseConvHmx = newValue;
    }

    public void setHtpUseFoldRelu(HtpUseFoldRelu newValue) {
      htpUseFoldRelu = newValue;
    }

    public void setHtpPdSession(HtpPdSession newValue) {
      htpPdSession = newValue;
    }

    public void setHtpOptimizationStrategy(HtpOptimizationStrategy newValue) {
      htpOptimizationStrategy = newValue;
    }

    public void setHtpPerfCtrlStrategy(HtpPerfCtrlStrategy newValue) {
      htpPerfCtrlStrategy = newValue;
    }

    /**
     * DSP perf-control strategy is not touched here; use setDspPerfCtrlStrategy.
     */
    public void setDspOptions(DspPerformanceMode performanceMode, DspPdSession pdSession) {
      dspPerformanceMode = performanceMode;
      dspPdSession = pdSession;
    }

    public void setDspPerformanceMode(DspPerformanceMode newValue) {
      dspPerformanceMode = newValue;
    }

    public void setDspPdSession(DspPdSession newValue) {
      dspPdSession = newValue;
    }

    public void setDspPerfCtrlStrategy(DspPerfCtrlStrategy newValue) {
      dspPerfCtrlStrategy = newValue;
    }

    public void setLogLevel(LogLevel newValue) {
      logLevel = newValue;
    }

    public void setProfiling(ProfilingOptions newValue) {
      profiling = newValue;
    }

    /**
     * Makes a deep copy: a new array, and each element rebuilt through the OpPackageInfo
     * constructor, which also copies its ops map. A null array or null element throws
     * NullPointerException, unlike the skip setters, which ignore null.
     */
    public void setOpPackageOptions(OpPackageInfo[] newValue) {
      int size = newValue.length;
      opPackageInfos = new OpPackageInfo[size];
      for (int i = 0; i < size; i++) {
        opPackageInfos[i] = new OpPackageInfo(newValue[i].getOpPackageName(),
          newValue[i].getOpPackagePath(), newValue[i].getInterfaceProvider(), newValue[i].getOpPackageTarget(), newValue[i].getOpsMap());
      }
    }

    public void setCacheDir(String newValue) {
      cacheDir = newValue;
    }

    public void setModelToken(String newValue) {
      modelToken = newValue;
    }

    /**
     * A null argument returns early and keeps any earlier array; otherwise the values are copied
     * element by element, e.g. {3, 7} becomes a new length-2 array, so the caller's array can
     * change afterwards without effect.
     */
    public void setSkipNodeIds(int[] newValue) {
      if (newValue == null) {
        return;
      }
      int size = newValue.length;
      skipNodeIds = new int[size];
      for (int i = 0; i < size; i++) {
        skipNodeIds[i] = newValue[i];
      }
    }

    /**
     * Same copy rule as setSkipNodeIds: null is ignored and any other array is copied into a fresh
     * one.
     */
    public void setSkipOps(int[] newValue) {
      if (newValue == null) {
        return;
      }
      int size = newValue.length;
      skipOps = new int[size];
      for (int i = 0; i < size; i++) {
        skipOps[i] = newValue[i];
      }
    }
  }

  /**
   * Zero means no native delegate: the constructor throws if createDelegate returns it, and
   * close() writes it back.
   */
  private static final long DELEGATE_HANDLE_INVALID = 0;

  private static final String QNN_DELEGATE_JNI = "qnn_delegate_jni";

  // Set once the JNI library has been loaded; the library is loaded lazily on first use.
  private static volatile boolean jniLibraryLoaded;

  /**
   * Owned by this instance and freed only by close(); getNativeHandle hands the same value to
   * TensorFlow Lite.
   */
  private long delegateHandle = DELEGATE_HANDLE_INVALID;

  /**
   * Starts true but is always overwritten by the last step of a successful constructor.
   */
  private boolean isPlatformSupported = true;

  /**
   * Steps run in a fixed order: the JNI library must be loaded before any native call, and
   * TensorFlow Lite is initialised before the native delegate is built from newOptions.
   */
  public QnnDelegate(Options newOptions) throws UnsupportedOperationException {
    ensureJNILibraryLoaded();
    TensorFlowLite.init();
    this.delegateHandle = createDelegate(newOptions);
    // A 0 handle means native creation failed; throwing here means no instance ever exists with an
    // invalid handle before close().
    if (this.delegateHandle == DELEGATE_HANDLE_INVALID) {
      throw new UnsupportedOperationException(
        "ERROR: Creation of QnnDelegate failed, return DELEGATE_HANDLE_INVALID.");
    }
    // Maps the options to a Capability, e.g. HTP_BACKEND with HTP_PRECISION_QUANTIZED gives 0, and
    // passes the INVALID code 99 alongside it to native hasCapability.
    this.isPlatformSupported = hasCapability(optionsToCapability(newOptions).getValue(),
      Capability.INVALID.getValue());
  }

  @Override
  public long getNativeHandle() {
    return this.delegateHandle;
  }

  /**
   * Safe to call twice: the first call frees the native delegate and zeroes the handle, and a
   * second call sees 0 and does nothing.
   */
  @Override
  public void close() {
    if (this.delegateHandle != DELEGATE_HANDLE_INVALID) {
      deleteDelegate(this.delegateHandle);
      this.delegateHandle = DELEGATE_HANDLE_INVALID;
    }
  }

  public boolean isAvailable() {
    return this.isPlatformSupported;
  }

  /**
   * Static, so it loads the JNI library itself; the array holds major, minor and patch in that
   * order.
   */
  public static int[] getVersion() {
    ensureJNILibraryLoaded();
    return new int[] {
      getApiVersionMajor(), getApiVersionMinor(), getApiVersionPatch()
    };
  }

  /**
   * Returns without a native call once close() has zeroed the handle.
   */
  public void performanceVote() {
    if (this.delegateHandle == DELEGATE_HANDLE_INVALID) {
      return;
    }
    setPerf(this.delegateHandle, PerformanceAction.PerformanceVote.getValue());
  }

  /**
   * Same guard as performanceVote; sends action code 1 to setPerf.
   */
  public void performanceRelease() {
    if (this.delegateHandle == DELEGATE_HANDLE_INVALID) {
      return;
    }
    setPerf(this.delegateHandle, PerformanceAction.PerformanceRelease.getValue());
  }

  /**
   * Chooses a capability from backend and precision: HTP with FP16 gives HTP_RUNTIME_FP16 (1), GPU
   * gives GPU_RUNTIME (2), DSP gives DSP_RUNTIME (3), and UNDEFINED_BACKEND keeps INVALID (99).
   */
  private static Capability optionsToCapability(Options options) {
    Capability capability = Capability.INVALID;
    if (options.backendType == Options.BackendType.HTP_BACKEND) {
      if (options.htpPrecision == Options.HtpPrecision.HTP_PRECISION_QUANTIZED) {
        capability = Capability.HTP_RUNTIME_QUANTIZED;
      } else if (options.htpPrecision == Options.HtpPrecision.HTP_PRECISION_FP16) {
        capability = Capability.HTP_RUNTIME_FP16;
      }
    } else if (options.backendType == Options.BackendType.GPU_BACKEND) {
      capability = Capability.GPU_RUNTIME;
    } else if (options.backendType == Options.BackendType.DSP_BACKEND) {
      capability = Capability.DSP_RUNTIME;
    }

    return capability;
  }

  /**
   * The volatile flag lets a thread skip loading once any thread has succeeded. The flag is set
   * only after loadLibrary returns, so a failure leaves it false and the next call tries again;
   * both Exception and UnsatisfiedLinkError are rethrown as UnsupportedOperationException.
   */
  private static void ensureJNILibraryLoaded() {
    if (!jniLibraryLoaded) {
      try {
        System.loadLibrary(QNN_DELEGATE_JNI);
        jniLibraryLoaded = true;
      } catch (Exception | UnsatisfiedLinkError e) {
        throw new UnsupportedOperationException("Failed to load QNN Delegate JNI library: " + e);
      }
    }
  }

  /**
   * Passes the current handle straight to native enableHtpHeartbeat and returns its boolean
   * result.
   */
  public boolean enableHtpQuickResponse() {
    return enableHtpHeartbeat(this.delegateHandle);
  }

  /**
   * Returns an empty array rather than calling native code once the handle has been zeroed by
   * close().
   */
  public byte[] getProfilingResult() {
    if (this.delegateHandle == DELEGATE_HANDLE_INVALID) {
      return new byte[0];
    }
    return getProfilingResultImp(this.delegateHandle);
  }

  // Checks through the native library whether the device supports the given capability.
  public static boolean checkCapability(Capability capability) {
    // This static method can run before any constructor, so it loads the library itself before the
    // native call.
    ensureJNILibraryLoaded();
    return QnnDelegateHasCapability(capability.getValue());
  }

  public static native boolean QnnDelegateHasCapability(int capability);

  private static native int getApiVersionMajor();

  private static native int getApiVersionMinor();

  private static native int getApiVersionPatch();

  /**
   * Receives the capability code from optionsToCapability and the INVALID code 99; its boolean
   * becomes isPlatformSupported.
   */
  private static native boolean hasCapability(int capability, int invalidValue);

  /**
   * Gets the Options object itself rather than unpacked values; returns 0 on failure, which the
   * constructor turns into an exception.
   */
  private static native long createDelegate(Options options);

  private static native void deleteDelegate(long delegateHandle);

  private static native void setPerf(long delegateHandle, int action);

  /**
   * Instance method, unlike the static natives above; the handle is still passed explicitly.
   */
  private native boolean enableHtpHeartbeat(long delegateHandle);

  private native byte[] getProfilingResultImp(long delegateHandle);
}
