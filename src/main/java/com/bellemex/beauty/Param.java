package com.bellemex.beauty;

/**
 * 可数值化美颜参数。
 *
 * <p>{@link #THIN_FACE} 之前为像素/肤色项，自 {@link #THIN_FACE} 起为几何重塑项（脸型/眼/鼻/嘴）。
 */
public enum Param {
  // 像素/肤色（0..8）
  SMOOTH, BLEMISH, DETAIL, WHITE, WARM, SHARPEN, DARK_CIRCLE, NASOLABIAL, TEETH,
  // 提亮/清晰（9..10）
  EYE_BRIGHT, CLARITY,
  // 脸型（11..17）
  THIN_FACE, NARROW_FACE, V_FACE, CHIN_LENGTH, JAWLINE, FOREHEAD, HEAD_SIZE,
  // 眼（18..21）
  BIG_EYE, EYE_DISTANCE, EYE_CORNER, EYE_HEIGHT,
  // 鼻（22..24）
  THIN_NOSE, NOSE_WING, NOSE_LENGTH,
  // 嘴（25..27）
  MOUTH_SIZE, LIP_THICKNESS, MOUTH_CORNER;

  /** 是否属于几何重塑项。 */
  public boolean isReshape() {
    return ordinal() >= THIN_FACE.ordinal();
  }
}
