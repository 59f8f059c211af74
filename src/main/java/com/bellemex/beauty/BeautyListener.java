/*
 * Host callbacks for face count, performance and errors. The timestamped probe overload forwards
 * to the three-argument form by default, and that form does nothing, so overriding either one is
 * enough.
 */
package com.bellemex.beauty;

/** 监听回调。 */
public interface BeautyListener {

  /** 人脸检测数变化。 */
  void onFaceCountChanged(int count);

  /** 性能统计。 */
  void onPerformance(BeautyStats stats);

  /** 错误。 */
  void onError(BeautyError error);

  /**
   * 人脸探针帧，带像素采样时刻。不处理可忽略。
   */
  default void onFaceProbeFrame(byte[] nv21, int width, int height, long pixelsAtUs) {
    // Drops pixelsAtUs.
    onFaceProbeFrame(nv21, width, height); // 兼容旧实现
  }

  default void onFaceProbeFrame(byte[] nv21, int width, int height) {}
}
