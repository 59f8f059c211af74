/*
 * Holds mutable static tuning values; FrameTracker reads the H_ ones, and RegionDetector reads
 * EDGE_FRAME_TIME to pace its frames.
 */
package com.ixlavio.mirror_test;

/**
 * 反射镜测试常量配置类
 */
public class Mirror_Constant {
    public static int V_SEARCH = 400;

    public static int V_STATE_TIME = 1000;

    public static long V_FRAME_TIME = 50;

    public static int V_MATCH_COMPRE = 3;

    public static int V_MATCH_ERROR = 3;

    // 变量h_search：描述范围(0.00015*h_serch)
    public static int H_SEARCH = 300;

    public static int H_STATE_TIME = 1000;

    public static long H_FRAME_TIME = 50;

    public static int H_MATCH_COMPRE = 3;

    public static long EDGE_FRAME_TIME = 50;

}
