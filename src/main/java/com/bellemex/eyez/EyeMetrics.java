package com.bellemex.eyez;

import java.util.Locale;

/**
 * 帧指标:围绕单个眼坐标 detector 收集的帧级统计。
 *
 * <p>每帧调用一次 {@link #onFrame(long, long, boolean)}。衍生指标:
 * <ul>
 *   <li><b>fps</b>:每 1s 重算一次,即刚结束那个 1s 窗口内帧率。
 *       窗口最初不足 1s 时为 {@link #UNKNOWN}(-1.0)。</li>
 *   <li><b>lossRatio</b>:最后一个完整 1s 窗口内,"检测失败"占比(0..1)。
 *       当前窗口不足 1s 或零样本时为 {@link #UNKNOWN}(-1.0)。</li>
 *   <li><b>avgCostMs / maxCostMs</b>:每帧 detector.detect 耗时,
 *       走定长环形缓冲区。</li>
 * </ul>
 *
 * <p>单线程设计:每一项都只从帧回调线程写入,不做同步。
 */
public final class EyeMetrics {

    /** 对数据不足情况的哨兵值。-1 天然排在任何真实值之外。 */
    public static final double UNKNOWN = -1.0;

    // —— 每窗口 1s ——
    private long windowStartMs;
    private int framesInWindow;
    private int hitsInWindow;
    private double fps = UNKNOWN;
    private double lossRatio = UNKNOWN;

    // —— 每帧耗时 (ns) ——
    private final long[] costNs;
    private int costIdx;
    private int costCount;

    /** @param costWindow 保留多少近期帧用作 avg/max 耗时(≥1) */
    public EyeMetrics(int costWindow) {
        // A size below one is raised to one, so the modulo below never divides by zero.
        this.costNs = new long[Math.max(1, costWindow)];
    }

    /** 每帧调用一次。 */
    public void onFrame(long nowMs, long costNanos, boolean hit) {
        // Negative costs are skipped for avg and max, but the frame still counts toward fps and
        // loss.
        if (costNanos >= 0) {
            costNs[costIdx] = costNanos;
            costIdx = (costIdx + 1) % costNs.length;
            // costCount caps at the buffer length. Until then the filled slots are exactly
            // 0..costCount-1, which the avg and max loops rely on.
            if (costCount < costNs.length) costCount++;
        }

        // 0 marks that no window has started, so a nowMs of 0 restarts the window.
        if (windowStartMs == 0) windowStartMs = nowMs;
        framesInWindow++;
        if (hit) hitsInWindow++;

        long elapsed = nowMs - windowStartMs;
        if (elapsed >= 1000) {
            // Uses the real elapsed time, so a late frame stretches the window. Example: 45 frames
            // over 1500 ms give 30.0 fps. Values hold until the next window closes.
            fps = framesInWindow * 1000.0 / elapsed;
            lossRatio = framesInWindow > 0
                    ? (framesInWindow - hitsInWindow) / (double) framesInWindow
                    : UNKNOWN;
            windowStartMs = nowMs;
            framesInWindow = 0;
            hitsInWindow = 0;
        }
    }

    /** 刚结束那个 1s 窗口的帧率;未满 1s 前为 UNKNOWN。 */
    public double fps() { return fps; }

    /** 刚结束那个 1s 窗口内的漏检率,0..1。无全秒窗口时为 UNKNOWN。 */
    public double lossRatio() { return lossRatio; }

    /** 近 costWindow 帧的平均耗时(毫秒)。尚无帧时为 UNKNOWN。 */
    public double avgCostMs() {
        if (costCount == 0) return UNKNOWN;
        long sum = 0;
        for (int i = 0; i < costCount; i++) sum += costNs[i];
        return (sum / (double) costCount) / 1_000_000.0;
    }

    /** 近 costWindow 帧的峰值耗时(毫秒)。尚无帧时为 UNKNOWN。 */
    public double maxCostMs() {
        if (costCount == 0) return UNKNOWN;
        long mx = 0;
        for (int i = 0; i < costCount; i++) if (costNs[i] > mx) mx = costNs[i];
        return mx / 1_000_000.0;
    }

    /** 单行一行叠加文本。指标缺失时显示 "?"。 */
    public String describe() {
        return "fps=" + formatDecimal(fps, 1)
                + " avg=" + formatDecimal(avgCostMs(), 1) + "ms"
                + " max=" + formatDecimal(maxCostMs(), 1) + "ms"
                + " loss=" + formatPercent(lossRatio);
    }

    private static String formatDecimal(double v, int decimals) {
        // Any negative value, not only UNKNOWN, prints "?".
        if (v == UNKNOWN || v < 0) return "?";
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
        return String.format(Locale.ROOT, "%." + decimals + "f", v);
    }

    private static String formatPercent(double ratio) {
        if (ratio == UNKNOWN || ratio < 0) return "?";
        return String.format(Locale.ROOT, "%.1f%%", ratio * 100.0);
    }
}
