/*
 * Immutable engine-creation settings copied from a Builder. The Builder clamps every numeric
 * input, so a built config always holds in-range values, while quality and the GL context object
 * are stored exactly as passed.
 */
package com.bellemex.beauty;

/** 引擎创建期配置。所有字段均有缺省，最简用法传 Builder 默认值即可。 */
public final class BeautyConfig {

  /** 渲染质量档。 */
  public enum Quality {
    AUTO, HIGH, BALANCED, POWER_SAVE
  }

  /** 共享的渲染 GL 上下文。 */
  public final Object sharedGlContext;

  public final Quality quality;
  public final int trackerFps;
  public final int maxFaces;
  public final int statsIntervalFrames;

  private BeautyConfig(Builder b) {
    this.sharedGlContext = b.sharedGlContext;
    this.quality = b.quality;
    this.trackerFps = b.trackerFps;
    this.maxFaces = b.maxFaces;
    this.statsIntervalFrames = b.statsIntervalFrames;
  }

  public static final class Builder {
    private Object sharedGlContext;
    /**
     * These defaults are what Beauty.newEngine uses when it is given a null config.
     */
    private Quality quality = Quality.AUTO;
    private int trackerFps = 15;
    private int maxFaces = 1;
    private int statsIntervalFrames = 60;

    public Builder sharedGlContext(Object ctx) {
      this.sharedGlContext = ctx;
      return this;
    }

    public Builder quality(Quality q) {
      // Not checked, so a null quality is stored as null.
      this.quality = q;
      return this;
    }

    public Builder trackerFps(int fps) {
      // Clamped to 5..30, so 60 becomes 30 and 2 becomes 5.
      this.trackerFps = Math.max(5, Math.min(30, fps));
      return this;
    }

    public Builder maxFaces(int n) {
      // Clamped to 1..8, so 0 becomes 1 and 20 becomes 8.
      this.maxFaces = Math.max(1, Math.min(8, n));
      return this;
    }

    public Builder statsIntervalFrames(int n) {
      // Values below 1 become 1, so stats are never requested at an interval of zero frames.
      this.statsIntervalFrames = Math.max(1, n);
      return this;
    }

    public BeautyConfig build() {
      return new BeautyConfig(this);
    }
  }
}
