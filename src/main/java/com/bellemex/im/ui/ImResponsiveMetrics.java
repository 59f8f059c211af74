/*
 * Computes the chat bubble width and the plaza grid column count from window pixels or a size
 * spec, without any Android context.
 */
package com.bellemex.im.ui;

import androidx.annotation.Nullable;

/**
 * 档位感知的尺寸/列数算法。全部纯函数(不碰 Resources/Context)。
 */
public final class ImResponsiveMetrics {

    /** 聊天气泡最大宽占窗宽比。 */
    private static final float BUBBLE_RATIO = 0.70f;
    /** 气泡宽度硬顶(dp)。 */
    private static final float BUBBLE_MAX_DP = 560f;
    private static final int BUBBLE_MIN_PX = 1;

    private ImResponsiveMetrics() {
    }

    /**
     * 聊天气泡最大宽度 = min(窗宽×比例, bubbleMaxDp×560);bubbleMaxDp 非正时只按比例
     * 截断。至少给 1px。
     */
    public static int chatBubbleMaxWidthPx(int windowWidthPx, float bubbleMaxDp) {
        // Example: a 1000px window gives byRatio 700.
        int byRatio = (int) (windowWidthPx * BUBBLE_RATIO);
        // The 1px floor keeps a zero or negative window width from giving a width of 0.
        if (bubbleMaxDp <= 0f) return Math.max(BUBBLE_MIN_PX, byRatio);
        int capped = (int) (bubbleMaxDp * BUBBLE_MAX_DP);
        // The cap wins only when it is positive and smaller than the ratio width; a cap that
        // truncates to 0 falls back to byRatio.
        return Math.max(BUBBLE_MIN_PX, capped > 0 && capped < byRatio ? capped : byRatio);
    }

    /**
     * IM 广场网格列数:竖屏 2/3/4,横屏 3/4/5;null → 2。
     */
    public static int plazaSpanCount(@Nullable ImWindowSize.Spec spec) {
        if (spec == null) return 2;
        boolean landscape = spec.orientation == ImWindowSize.Orientation.LANDSCAPE;
        int cols;
        // Example: MEDIUM landscape gives 4 columns, EXPANDED portrait 4, and COMPACT landscape 3.
        switch (spec.width) {
            case EXPANDED:
                cols = landscape ? 5 : 4;
                break;
            case MEDIUM:
                cols = landscape ? 4 : 3;
                break;
            default:
                cols = landscape ? 3 : 2;
                break;
        }
        return Math.max(1, cols);
    }
}
