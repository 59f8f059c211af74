package com.bellemex.beauty;

/**
 * 成套妆容。
 */
public enum MakeupLook {
  /** 无妆 */
  NONE,
  /** 裸妆 */
  BARE,
  /** 日常 */
  DAILY,
  /** 欧美 */
  WESTERN,
  /** 冷系 */
  COOL,
  /** 氛围 */
  AMBIENT
}
