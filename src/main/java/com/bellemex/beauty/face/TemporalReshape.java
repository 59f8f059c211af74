/*
 * Smooths 17 reshape parameters over time. Each step() moves every entry a fixed fraction toward
 * its target and returns the internal array. reset() zeroes that array.
 */
package com.bellemex.beauty.face;

import java.util.Arrays;

/**
 * 时域平滑：对形变参数施加非对称 EMA（幅度增大时快跟、减小时慢回），并在接近目标时直接吸附。
 */
public final class TemporalReshape {
  // 幅度增大时的跟随系数与回落时的跟随系数
  private static final float RISE = 0.18f;
  private static final float FALL = 0.12f;
  private final float[] current = new float[17];

  /**
   * 推进一帧。reshapeRaw 为目标形变；active=false 时整体平滑回零。
   * 返回内部平滑数组（调用方只读）。
   */
  public float[] step(float[] reshapeRaw, boolean active) {
    for (int i = 0; i < current.length; i++) {
      // Entries past the end of reshapeRaw always target zero.
      final float target = active && i < reshapeRaw.length ? reshapeRaw[i] : 0f;
      final float k = Math.abs(target) > Math.abs(current[i]) ? RISE : FALL;
      // Example: from 0 toward 1 the rise factor gives 0.18 after one frame.
      current[i] += (target - current[i]) * k;
      if (Math.abs(target - current[i]) < 1e-3f) current[i] = target; // 吸附防微小拖尾
    }
    return current;
  }

  public void reset() {
    Arrays.fill(current, 0f);
  }
}
