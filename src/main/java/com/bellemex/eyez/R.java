package com.bellemex.eyez;

public final class R {
  private R() {}

  public static final class raw {
    public static final int face68_112x112_fp16;
    public static final int lamrks_1124;
    public static final int pupil_cpu_extreme;

    static {
      face68_112x112_fp16 = 2131886133;
      lamrks_1124 = 2131886188;
      pupil_cpu_extreme = 2131886241;
    }

    private raw() {}
  }
}
