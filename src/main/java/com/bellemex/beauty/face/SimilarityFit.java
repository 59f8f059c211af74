/*
 * Robustly fits a 2D similarity transform from paired point arrays laid out as x,y pairs. fit()
 * marks the valid points and calls solve() on them. It then measures each point's residual, drops
 * points far above the median residual, and refits on the rest. The four shared coefficients in
 * matrix are then read by apply(), scale(), translation() and coefficients(). Before any
 * successful fit, they hold the identity.
 */
package com.bellemex.beauty.face;

import java.util.Arrays;

/**
 * 鲁棒 2D 相似变换拟合：抗野点。
 *
 * ── 算法 ──
 * 1. 全部有效点参与最小二乘求 2D 相似变换（复数线性回归 + 质心去中心化）；
 * 2. 残差中位数 × 2.5 作阈值（下限 1px），剔除异常点，重拟合；
 * 3. 记录剔除后的内点数，可由 usedPoints() 读取。
 *
 * 复数表示使旋转自带正交约束，结果只含旋转、等比缩放与平移，不会出现反射。
 */
public final class SimilarityFit {
  /** 变换矩阵 [a, -b, tx; b, a, ty]，存为 {a, b, tx, ty} */
  private final float[] matrix = new float[]{1f, 0f, 0f, 0f};
  private int used;

  /** 对 src→dst 拟合相似变换，valid 为 null 视作全有效 */
  public boolean fit(float[] src, float[] dst, boolean[] valid) {
    final int n = src.length / 2;
    final boolean[] inlier = new boolean[n];
    int count = 0;
    for (int i = 0; i < n; i++) {
      inlier[i] = valid == null || valid[i];
      if (inlier[i]) count++;
    }
    // With fewer than four valid points it returns false, and both matrix and used keep their
    // previous values.
    if (count < 4) return false;
    if (!solve(src, dst, inlier)) return false;
    // 野点剔除：residual > 2.5 × 中位残差 判为异常
    final float[] res = new float[n];
    int r = 0;
    for (int i = 0; i < n; i++) {
      if (!inlier[i]) continue;
      final float px = matrix[0] * src[i * 2] - matrix[1] * src[i * 2 + 1] + matrix[2];
      final float py = matrix[1] * src[i * 2] + matrix[0] * src[i * 2 + 1] + matrix[3];
      final float ex = px - dst[i * 2], ey = py - dst[i * 2 + 1];
      res[r++] = (float) Math.sqrt(ex * ex + ey * ey);
    }
    final float[] sorted = new float[r];
    System.arraycopy(res, 0, sorted, 0, r);
    Arrays.sort(sorted);
    // 中位残差 × 2.5 作阈值：刚性变换残差接近零，阈值被 1px 地板兜底
    final float median = sorted[r / 2];
    // Example: a median of 0.2 gives 0.5, so the limit is 1. A median of 2 gives a limit of 5.
    final float limit = Math.max(1f, median * 2.5f);
    // 剔除异常点再重拟合一次
    int inliers = 0;
    for (int i = 0, idx = 0; i < n; i++) {
      if (!inlier[i]) continue;
      // idx walks res in the same order res was filled, so res[idx] belongs to point i.
      if (res[idx++] > limit) inlier[i] = false;
      else inliers++;
    }
    // The refit's result is ignored. When it is skipped or fails, the first fit stays in matrix,
    // but used still records the smaller count.
    if (inliers >= 4) solve(src, dst, inlier);
    used = inliers;
    return true;
  }

  /** 最近一次成功拟合剔除野点后的内点数 */
  public int usedPoints() {
    return used;
  }

  /** src → dst 映射 */
  public void apply(float[] src, float[] dst) {
    for (int i = 0; i < src.length / 2; i++) {
      final float x = src[i * 2], y = src[i * 2 + 1];
      dst[i * 2]     = matrix[0] * x - matrix[1] * y + matrix[2];
      dst[i * 2 + 1] = matrix[1] * x + matrix[0] * y + matrix[3];
    }
  }

  /** 整体缩放尺度 */
  public float scale() {
    return (float) Math.sqrt(matrix[0] * matrix[0] + matrix[1] * matrix[1]);
  }

  /** 平移量 [tx, ty] */
  public float[] translation() {
    return new float[]{matrix[2], matrix[3]};
  }

  /** 变换系数 {a, b, tx, ty} 的副本 */
  public float[] coefficients() {
    return matrix.clone();
  }

  /** 最小二乘求解：a=Σcs·cd/Σ|cs|², b=Σ cross(cs,cd)/Σ|cs|²，仅 mask 点参与 */
  private boolean solve(float[] src, float[] dst, boolean[] mask) {
    final int n = src.length / 2;
    int count = 0;
    double sx = 0, sy = 0, dx = 0, dy = 0;
    for (int i = 0; i < n; i++) {
      if (!mask[i]) continue;
      sx += src[i * 2]; sy += src[i * 2 + 1];
      dx += dst[i * 2]; dy += dst[i * 2 + 1];
      count++;
    }
    // solve() writes matrix only after passing these checks, so a failed call leaves the previous
    // coefficients in place.
    if (count < 4) return false;
    final double msx = sx / count, msy = sy / count, mdx = dx / count, mdy = dy / count;
    double sDot = 0, sCross = 0, sNorm = 0;
    for (int i = 0; i < n; i++) {
      if (!mask[i]) continue;
      final double cx = src[i * 2] - msx, cy = src[i * 2 + 1] - msy;
      final double ux = dst[i * 2] - mdx, uy = dst[i * 2 + 1] - mdy;
      sDot += cx * ux + cy * uy;
      sCross += cx * uy - cy * ux;
      sNorm += cx * cx + cy * cy;
    }
    // This happens when every masked source point sits on the centroid, so no rotation or scale
    // can be determined.
    if (sNorm < 1e-6) return false;
    // Example: centred source (1,0) mapping to (0,1) gives dot 0, cross 1 and norm 1. So a=0 and
    // b=1, a 90° rotation with scale 1.
    final double a = sDot / sNorm, b = sCross / sNorm;
    matrix[0] = (float) a;
    matrix[1] = (float) b;
    // The translation carries the source centroid, once rotated and scaled, onto the destination
    // centroid.
    matrix[2] = (float) (mdx - (a * msx - b * msy));
    matrix[3] = (float) (mdy - (b * msx + a * msy));
    return true;
  }
}
