package com.bellemex.beauty;

/**
 * 美妆分轨控制：每轨独立的资产、强度与颜色。
 */
public interface MakeupController {

  /** 六轨，各自独立强度/改色。 */
  enum Item {
    LIPSTICK,   // 口红
    EYESHADOW,  // 眼影
    BLUSH,      // 腮红
    EYEBROW,    // 眉毛
    CONTOUR,    // 修容
    PUPIL       // 瞳孔
  }

  /** 装填某轨资产与强度。 */
  void set(Item item, String asset, float intensity);

  /** 卸下某轨。 */
  void clear(Item item);

  /** 全部卸下。 */
  void clearAll();

  /** 设某轨颜色（ARGB）与强度。 */
  void setColor(Item item, int argb, float intensity);

  float intensityOf(Item item);

  String assetOf(Item item);

  /** 自选色 ARGB（无则 0）。 */
  int colorOf(Item item);

  /** 应用一套成套妆容。 */
  void applyLook(MakeupLook look);
}
