package com.bellemex.beauty;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 美颜引擎：宿主每页持有一份。{@link #get} 返回某项当前的强度。
 */
public interface BeautyEngine {

  /** 当前是否启用。 */
  boolean isEnabled();

  /** 提交双眼位置（左/右眼坐标）与帧尺寸。 */
  default void submitEyes(float leftEyeX, float leftEyeY, float rightEyeX, float rightEyeY,
      int frameW, int frameH, long seq) {
    // 默认忽略。
  }

  /** 旁路/恢复。 */
  void setEnabled(boolean enabled);

  default void setSameFrameGeometry(boolean sameFrame) {
    // 默认无操作。
  }

  /** 提交一帧给引擎跟踪人脸。 */
  default void submitFaceFrame(byte[] i420, int w, int h, long seq) {
    // 默认忽略；宿主无需判空。
  }

  /** 设某项的强度。 */
  void set(Param p, float v);

  /** 读取某项当前的强度。 */
  float get(Param p);

  /** 一键套餐。 */
  void applyPreset(Preset preset);

  void setEffect(String preset);

  String effect();

  /** 滤镜风格与强度。 */
  void setFilter(String style, float intensity);

  String filterStyle();

  float filterIntensity();

  /** 设置贴纸。 */
  void setSticker(String id);

  /** 当前叠加的贴纸 id 列表。 */
  List<String> stickers();

  /** 切换单个贴纸（可叠加）。返回切换后该 id 是否处于开启态。 */
  boolean toggleSticker(String id);

  String sticker();

  /** 美妆：每项的分轨控制（详见 {@link MakeupController}）。 */
  MakeupController makeup();

  /** 背景。 */
  void setBackground(String bg);

  String background();

  /** 生命周期 —— 移除预览 / Activity 销毁时调用。 */
  void release();

  /**
   * 处理一帧：输入纹理 id、宽高与变换矩阵，返回处理后的纹理 id。
   */
  int process(int extSurfaceTexId, int texWidth, int texHeight, float[] stMatrix);

  /** 处理一帧：输入位图，返回处理后位图。 */
  Bitmap process(Bitmap frame);

  void setListener(BeautyListener listener);
}
