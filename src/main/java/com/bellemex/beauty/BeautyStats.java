/*
 * Immutable performance snapshot handed to BeautyListener.onPerformance. passMs is optional, and
 * hasPassTiming reports whether it holds any entries.
 */
package com.bellemex.beauty;

/** 性能统计。 */
public final class BeautyStats {

  /** 当前质量档。 */
  public final int tier;

  /** 平均帧间隔（ms）。 */
  public final float frameIntervalMs;

  /** 累计丢帧数。 */
  public final long droppedFrames;

  /** 当前检测到的人脸数。 */
  public final int faceCount;

  /** 各 pass 耗时（ms）；定位瓶颈用。 */
  public final float[] passMs;

  public BeautyStats(int tier, float frameIntervalMs, long droppedFrames, int faceCount, float[] passMs) {
    this.tier = tier;
    this.frameIntervalMs = frameIntervalMs;
    this.droppedFrames = droppedFrames;
    this.faceCount = faceCount;
    // The array reference is kept as given, not copied.
    this.passMs = passMs;
  }

  public boolean hasPassTiming() {
    // False for both null and zero-length arrays.
    return passMs != null && passMs.length > 0;
  }
}
