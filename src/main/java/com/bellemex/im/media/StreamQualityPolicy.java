/*
 * Turns pairs of cumulative media-stats samples into quality readings, one direction at a time,
 * for live viewing and meetings. A Meter keeps the previous Sample, and derive differences it
 * against the new one into rates, loss per mille and new freezes. classify grades that beat as the
 * worst of several thresholds, and Hysteresis smooths the grade. The Meter then decides whether
 * the result is worth publishing. Each Meter handles one direction, and its state is plain fields
 * with no synchronization.
 */
package com.bellemex.im.media;

/**
 * 直播观看 / 会议参会共用的画质判级规则：把相邻两次累计采样算成指标与等级。
 *
 * <ul>
 *   <li>每路视频一个 {@link Meter}，内含 {@link Hysteresis}，避免等级频繁跳变。</li>
 *   <li>统计量是累计、单调的，所以比的是<strong>相邻两次采样的增量</strong>。</li>
 *   <li>累计量回退（断流/切流后计数清零）时 {@link #derive} 跳过该次样本，
 *       调用方可通过 {@link Meter#onNewConnection} 重建基线。</li>
 * </ul>
 */
public final class StreamQualityPolicy {
    private StreamQualityPolicy() {}

    // ---- 丢包 / RTT 阈值 ----
    public static final int LOSS_POOR_PERMILLE = 50;
    /**
     * Loss thresholds are per mille of packets in the beat, so 20, 50 and 100 are 2%, 5% and 10%.
     */
    public static final int LOSS_BAD_PERMILLE = 100;
    public static final int LOSS_FAIR_PERMILLE = 20;
    public static final int RTT_POOR_MS = 500;
    public static final int RTT_BAD_MS = 1000;
    public static final int RTT_FAIR_MS = 300;

    // ---- 上行 ----
    /** 可获得带宽（kbps），低于阈值即降级。 */
    public static final int AVAILABLE_FAIR_KBPS = 1000;
    /**
     * These compare against kbps, which derive gets by dividing the reported bps by 1000 and
     * rounding.
     */
    public static final int AVAILABLE_POOR_KBPS = 600;
    public static final int AVAILABLE_BAD_KBPS = 300;
    /** 帧率阈值，低于阈值即降级。 */
    public static final int FPS_FAIR = 12;
    public static final int FPS_POOR = 8;
    public static final int FPS_BAD = 3;
    public static final int JITTER_FAIR_MS = 60;
    public static final int JITTER_POOR_MS = 150;

    // ---- 时间步长 ----
    /** 采样间隔。 */
    public static final long SAMPLE_INTERVAL_MS = 2000;
    /** 等级不变时，至少隔这么久再发布一次指标。 */
    public static final long METRICS_REFRESH_MS = 10000;
    /** 滞回：变差需连续 2 拍，变好需连续 3 拍。 */
    public static final int DEGRADE_SAMPLES = 2;
    public static final int IMPROVE_SAMPLES = 3;
    /** 未知值标记。 */
    private static final int U = -1;

    // ================== 采样输入 ==================

    /** 一个方向的累计原始样本。缺失的累计量传负数。 */
    public static final class Sample {
        /**
         * Counters are cumulative for the connection. derive compares bytes and packets
         * unconditionally, while frames, packetsLost and freezeCount may be negative to mean
         * absent.
         */
        public final long atMs;
        /** true=上行（我推的），false=下行（我播的）。 */
        public final boolean outbound;
        public final long bytes;
        public final long packets;
        public final long packetsLost;
        public final long frames;
        /** 累计卡顿次数。 */
        public final long freezeCount;
        public final double rttMs;
        public final double jitterMs;
        /** 上行可获得带宽(bps)。 */
        public final double availableOutgoingBps;
        /** 上行发送端质量受限原因，如 bandwidth。 */
        public final String limitationReason;

        public Sample(long atMs, boolean outbound, long bytes, long packets, long packetsLost,
                      long frames, long freezeCount, double rttMs, double jitterMs,
                      double availableOutgoingBps, String limitationReason) {
            this.atMs = atMs;
            this.outbound = outbound;
            this.bytes = bytes;
            this.packets = packets;
            this.packetsLost = packetsLost;
            this.frames = frames;
            this.freezeCount = freezeCount;
            this.rttMs = rttMs;
            this.jitterMs = jitterMs;
            this.availableOutgoingBps = availableOutgoingBps;
            this.limitationReason = limitationReason;
        }
    }

    // ================== 纯函数：采样 → 指标 / 等级 ==================

    /** 相邻两次累计样本 → 瞬时量。null 表示算不出（首拍、方向不同、时间倒退、累计量回退）。 */
    static Derived derive(Sample prev, Sample cur) {
        // Each of these cases yields null, so the caller keeps its previous reading instead of
        // computing a rate from a counter that went backwards.
        if (prev == null || prev.outbound != cur.outbound) return null;
        long dtMs = cur.atMs - prev.atMs;
        if (dtMs <= 0) return null;
        // Bytes and packets have no negative guard, so they must always be supplied; the other
        // counters are compared only when both samples carry them.
        if (cur.bytes < prev.bytes || cur.packets < prev.packets) return null;
        if (cur.frames >= 0 && prev.frames >= 0 && cur.frames < prev.frames) return null;
        if (cur.packetsLost >= 0 && prev.packetsLost >= 0 && cur.packetsLost < prev.packetsLost) return null;
        if (cur.freezeCount >= 0 && prev.freezeCount >= 0 && cur.freezeCount < prev.freezeCount) return null;

        double sec = dtMs / 1000.0;
        long dp = cur.packets - prev.packets;
        // Example: 250000 more bytes over 2000 ms gives 250000*8/2/1000 = 1000 kbps.
        int kbps = (int) Math.round((cur.bytes - prev.bytes) * 8.0 / sec / 1000.0);
        int fps = (cur.frames >= 0 && prev.frames >= 0)
                ? (int) Math.round((cur.frames - prev.frames) / sec) : -1;
        int lossPm = -1;
        if (cur.packetsLost >= 0 && prev.packetsLost >= 0) {
            long dl = cur.packetsLost - prev.packetsLost;
            // Loss is lost over counted-plus-lost: 95 packets and 5 lost give 5*1000/100 = 50 per
            // mille, which grades POOR. A beat with neither packets nor losses leaves loss
            // unknown.
            long sent = dp + dl;
            lossPm = sent > 0 ? (int) Math.round(dl * 1000.0 / sent) : -1;
        }
        int freezes = (cur.freezeCount >= 0 && prev.freezeCount >= 0)
                ? (int) (cur.freezeCount - prev.freezeCount) : 0;

        // The level starts as UNKNOWN here and is filled in later by Meter through withLevel.
        // Outbound readings keep the available bitrate and limitation reason and report -1 for
        // jitter and freeze count; inbound readings do the reverse.
        MediaQuality m = new MediaQuality(
                MediaQuality.Level.UNKNOWN,
                round(cur.rttMs), lossPm, kbps, fps,
                cur.outbound && cur.availableOutgoingBps >= 0
                        ? (int) Math.round(cur.availableOutgoingBps / 1000.0) : -1,
                cur.outbound ? -1 : round(cur.jitterMs),
                cur.outbound || cur.freezeCount < 0 ? -1 : (int) cur.freezeCount,
                cur.outbound ? cur.limitationReason : null,
                cur.atMs);
        // A beat with no new packets is flagged, so classify grades it BAD without looking at the
        // other metrics.
        return new Derived(m, cur.outbound, dp == 0, Math.max(0, freezes));
    }

    private static int round(double v) { return v < 0 ? -1 : (int) Math.round(v); }

    /** 本拍判级：多维取最差。 */
    static MediaQuality.Level classify(Derived d) {
        if (d.noPackets) return MediaQuality.Level.BAD;
        MediaQuality m = d.metrics;
        // The grade starts at GOOD and only changes through worst, so each check can raise it but
        // never lower it; negative (unknown) metrics grade GOOD and leave it untouched.
        MediaQuality.Level lv = MediaQuality.Level.GOOD;

        // 丢包 + RTT
        lv = worst(lv, grade(m.lossPermille, LOSS_FAIR_PERMILLE, LOSS_POOR_PERMILLE, LOSS_BAD_PERMILLE));
        lv = worst(lv, grade(m.rttMs, RTT_FAIR_MS, RTT_POOR_MS, RTT_BAD_MS));

        if (d.outbound) {
            // 上行看可获得带宽的绝对水位。
            if (m.availableBitrateKbps >= 0) {
                // Example: 800 kbps available is below 1000 but not below 600, so gradeLow yields
                // FAIR.
                lv = worst(lv, gradeLow(m.availableBitrateKbps,
                        AVAILABLE_FAIR_KBPS, AVAILABLE_POOR_KBPS, AVAILABLE_BAD_KBPS));
            }
            // 发送端报告受带宽限制：至少 FAIR，再按帧率加重。
            if ("bandwidth".equals(m.limitationReason)) {
                lv = worst(lv, MediaQuality.Level.FAIR);
                if (m.framesPerSecond >= 0) {
                    // On the outbound side, frame rate counts only when the sender reports a
                    // bandwidth limit; for example, 5 fps is under 8 and grades POOR.
                    lv = worst(lv, gradeLow(m.framesPerSecond, FPS_FAIR, FPS_POOR, FPS_BAD));
                }
            }
        } else {
            if (m.framesPerSecond >= 0) {
                lv = worst(lv, gradeLow(m.framesPerSecond, FPS_FAIR, FPS_POOR, FPS_BAD));
            }
            // 卡顿计数是累计值，只看本周期内的增量。
            if (d.freezesInPeriod >= 2) lv = worst(lv, MediaQuality.Level.BAD);
            else if (d.freezesInPeriod == 1) lv = worst(lv, MediaQuality.Level.POOR);
            // 高抖动作为旁证。
            if (m.jitterMs >= JITTER_POOR_MS) lv = worst(lv, MediaQuality.Level.POOR);
            else if (m.jitterMs >= JITTER_FAIR_MS) lv = worst(lv, MediaQuality.Level.FAIR);
        }
        return lv;
    }

    /** 值越大越差：{@code ≥bad→BAD, ≥poor→POOR, ≥fair→FAIR, else GOOD}；负值视为未知，给 GOOD。 */
    private static MediaQuality.Level grade(int v, int fair, int poor, int bad) {
        if (v < 0) return MediaQuality.Level.GOOD;
        if (v >= bad) return MediaQuality.Level.BAD;
        if (v >= poor) return MediaQuality.Level.POOR;
        if (v >= fair) return MediaQuality.Level.FAIR;
        return MediaQuality.Level.GOOD;
    }

    /** 值越小越差（如帧率、带宽）；负值视为未知，给 GOOD。 */
    private static MediaQuality.Level gradeLow(int v, int fair, int poor, int bad) {
        if (v < 0) return MediaQuality.Level.GOOD;
        if (v < bad) return MediaQuality.Level.BAD;
        if (v < poor) return MediaQuality.Level.POOR;
        if (v < fair) return MediaQuality.Level.FAIR;
        return MediaQuality.Level.GOOD;
    }

    static MediaQuality.Level worst(MediaQuality.Level a, MediaQuality.Level b) {
        // A higher ordinal is treated as worse, so this depends on the Level constants being
        // declared from best to worst; on a tie, a is kept.
        return a.ordinal() >= b.ordinal() ? a : b;
    }

    private static MediaQuality.Level mildest(MediaQuality.Level a, MediaQuality.Level b) {
        // The opposite of worst: keeps the lower-ordinal, milder level.
        return a.ordinal() <= b.ordinal() ? a : b;
    }

    // ================== 有状态：单方向测速仪 ==================

    /** 一拍的差分结果。 */
    static final class Derived {
        final MediaQuality metrics;
        final boolean outbound;
        final boolean noPackets;
        final int freezesInPeriod;

        Derived(MediaQuality m, boolean out, boolean nop, int fr) {
            metrics = m; outbound = out; noPackets = nop; freezesInPeriod = fr;
        }
    }

    /** 单方向等级滞回。 */
    static final class Hysteresis {
        /**
         * Starts as UNKNOWN, so the first known observation is adopted at once, without a streak.
         */
        private MediaQuality.Level current = MediaQuality.Level.UNKNOWN;
        private MediaQuality.Level streakLevel;
        private int streak;
        private int direction; // +1 变差 / -1 变好 / 0 持稳

        MediaQuality.Level current() { return current; }

        /** 喂入一拍结论（可为 UNKNOWN），返回当前生效等级。 */
        MediaQuality.Level offer(MediaQuality.Level observed) {
            // UNKNOWN observations neither change the level nor break a pending streak.
            if (observed == MediaQuality.Level.UNKNOWN) return current;
            // An observation equal to the current level resets the streak, so a degrade or improve
            // run has to be uninterrupted.
            if (current == MediaQuality.Level.UNKNOWN || observed == current) {
                current = observed;
                clearStreak();
                return current;
            }
            // Direction is measured against the current level, which stays fixed during a streak,
            // so every observation in a streak lies on the same side of it.
            int dir = observed.ordinal() > current.ordinal() ? 1 : -1;
            if (dir != direction) {
                // 换向时重新累计。
                direction = dir;
                streak = 0;
                streakLevel = observed;
            }
            streak++;
            // 变差取连续拍中最轻的一档，变好取最差的一档。
            streakLevel = (dir > 0)
                    ? mildest(streakLevel, observed) : worst(streakLevel, observed);
            int need = dir > 0 ? DEGRADE_SAMPLES : IMPROVE_SAMPLES;
            if (streak >= need) {
                current = streakLevel;
                clearStreak();
            }
            return current;
        }

        /** 断流：直接判 BAD。 */
        void forceBad() {
            current = MediaQuality.Level.BAD;
            clearStreak();
        }

        void clear() {
            current = MediaQuality.Level.UNKNOWN;
            clearStreak();
        }

        private void clearStreak() {
            streak = 0;
            direction = 0;
            streakLevel = null;
        }
    }

    /**
     * 单方向测速仪：采样 → 指标 → 等级 → 滞回整条链收在这里，调用方只管喂样本、读结果。
     */
    static final class Meter {
        /**
         * prev is the baseline for the next derive. current holds the last metrics with the
         * smoothed level, and a publishedAtMs of -1 means nothing has been published yet.
         */
        private Sample prev;
        private final Hysteresis hysteresis = new Hysteresis();
        private MediaQuality current = MediaQuality.UNKNOWN;
        private long publishedAtMs = -1;

        MediaQuality current() { return current; }

        /** 喂入一份累计样本。等级变化、首次发布或距上次发布满 METRICS_REFRESH_MS 时返回最新结果；
         * 其余情况（含算不出差量时）返回 null。 */
        MediaQuality onSample(Sample s) {
            Derived d = derive(prev, s);
            // The new sample becomes the baseline even when derive rejects it. After a counter
            // reset only one beat is lost, and the next beat differences against the fresh counts.
            prev = s;
            if (d == null) return null;
            MediaQuality.Level before = current.level;
            // classify grades the raw beat, and the hysteresis decides which level is actually
            // stored.
            current = d.metrics.withLevel(hysteresis.offer(classify(d)));
            // With 2000 ms samples and a 10000 ms refresh, an unchanged level is republished every
            // fifth sample; a level change or the first reading publishes immediately.
            if (current.level == before
                    && publishedAtMs >= 0 && s.atMs - publishedAtMs < METRICS_REFRESH_MS) {
                return null;
            }
            publishedAtMs = s.atMs;
            return current;
        }

        /** 传输断开：直接判 BAD。已是 BAD 时返回 null，否则返回需发布的结果。 */
        MediaQuality onTransportLost() {
            hysteresis.forceBad();
            // The assignment inside the expression keeps the last metrics but marks them BAD and
            // returns them for publishing. The hysteresis is forced to BAD either way, so
            // recovering takes IMPROVE_SAMPLES better beats.
            return current.level == MediaQuality.Level.BAD ? null
                    : (current = current.withLevel(MediaQuality.Level.BAD));
        }

        /** 新连接的计数从 0 开始，清掉上一份样本作为基线。 */
        void onNewConnection() {
            // Only the baseline is dropped; the level and publish time survive. The first sample
            // on the new connection returns null, and grading resumes with the next one.
            prev = null;
        }

        /**
         * Full reset to UNKNOWN. The first sample afterwards only sets the baseline, and the
         * second is adopted without hysteresis and published at once.
         */
        void clear() {
            prev = null;
            hysteresis.clear();
            current = MediaQuality.UNKNOWN;
            publishedAtMs = -1;
        }
    }

}
