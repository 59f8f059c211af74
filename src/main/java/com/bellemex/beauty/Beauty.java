/*
 * Keeps process-wide defaults (the application context and two diagnostic switches) and builds
 * engines from them. init stores the application context once. newEngine fills in a default
 * config, returns a PassthroughEngine while no context is known, and otherwise builds a
 * RenderEngine, applies the current diagnostic defaults and replays saved settings through
 * BeautySettings.restore. The diagnostic setters only reach engines created after they are called,
 * because the values are read at creation.
 */
package com.bellemex.beauty;

import android.content.Context;

import com.bellemex.beauty.internal.RenderEngine;

/**
 * 美颜 SDK 的公共入口 —— 全进程单例的静态工厂。
 */
public final class Beauty {

  /**
   * Null until init succeeds; while it is null, newEngine can only return a passthrough engine.
   */
  private static volatile Context sAppContext;
  private static volatile boolean sStageDiagnostics;
  /**
   * Default of 90 frames; setStageDiagnostics never lets it drop below 1.
   */
  private static volatile int sStageInterval = 90;
  private static volatile boolean sPassTiming;

  private Beauty() {}

  /** 进程启动时初始化一次。幂等。 */
  public static void init(Context context) {
    // Double-checked locking: the outer read avoids the lock after the first success, and the
    // inner read ensures only the first caller's context is kept. Later calls with another context
    // are ignored.
    if (sAppContext == null) {
      synchronized (Beauty.class) {
        if (sAppContext == null) {
          sAppContext = context.getApplicationContext();
        }
      }
    }
  }

  /** 每页视频各持有一份独立实例。 */
  public static BeautyEngine newEngine(BeautyConfig config) {
    return newEngine(sAppContext, config);
  }

  public static BeautyEngine newEngine(Context ctx, BeautyConfig config) {
    if (config == null) {
      // A null config becomes Builder defaults: AUTO quality, 15 fps tracking, 1 face and stats
      // every 60 frames.
      config = new BeautyConfig.Builder().build();
    }
    if (ctx != null) {
      init(ctx);
    }
    // 无上下文时退化为直通。
    if (sAppContext == null) {
      return new PassthroughEngine(config);
    }
    RenderEngine engine = new RenderEngine(sAppContext, config);
    // 静态诊断开关是全进程默认。
    engine.enableStageDiagnostics(sStageDiagnostics, sStageInterval);
    engine.enablePassTiming(sPassTiming);
    // 恢复上次保存的档位与各模块强度（持久化）。
    BeautySettings.restore(sAppContext, engine);
    return engine;
  }

  /** 开阶段计时诊断（默认关），intervalFrames 至少为 1。 */
  public static void setStageDiagnostics(boolean on, int intervalFrames) {
    sStageDiagnostics = on;
    // For example, 0 or -5 becomes 1.
    sStageInterval = Math.max(1, intervalFrames);
  }

  /** 各美颜 pass 的计时开关。 */
  public static void setPassTiming(boolean on) {
    sPassTiming = on;
  }

  public static String version() {
    return BuildConfigCompat.VERSION;
  }

  static Context appContext() {
    return sAppContext;
  }

  static final class BuildConfigCompat {
    static final String VERSION = "0.1.0";

    private BuildConfigCompat() {}
  }
}
