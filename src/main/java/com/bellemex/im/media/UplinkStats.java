/*
 * Computes sender-side rates from two cumulative outbound stats snapshots and formats a one-line
 * summary from a snapshot and its derived rates. Callers keep the previous Sample and pass it with
 * the new one to derive, then hand both the new Sample and the Derived result to describe. UNKNOWN
 * (-1) marks any value that could not be computed, and describe prints it as "?".
 */
package com.bellemex.im.media;

import java.util.Locale;

/**
 * 上行发送侧观测的纯逻辑：累计样本的瞬时量推导 + 日志格式化。无 Android 依赖。
 */
public final class UplinkStats {
    private UplinkStats() {}

    /**
     * The formatters treat any negative value as unknown, not only this exact one.
     */
    public static final double UNKNOWN = -1;

    /** 发送侧累计统计的一次快照。 */
    public static final class Sample {
        public final long atMs;
        public final long bytesSent;
        public final long packetsSent;
        public final long packetsLost;
        public final long retransmittedPacketsSent;
        public final long framesEncoded;
        public final int frameWidth;
        public final int frameHeight;
        public final double availableOutgoingBitrateBps;
        public final double rttMs;
        public final String qualityLimitationReason;
        public final String encoderImpl;

        public Sample(long atMs, long bytesSent, long packetsSent, long packetsLost,
                      long retransmittedPacketsSent, long framesEncoded,
                      int frameWidth, int frameHeight, double availableOutgoingBitrateBps,
                      double rttMs, String qualityLimitationReason, String encoderImpl) {
            this.atMs = atMs;
            this.bytesSent = bytesSent;
            this.packetsSent = packetsSent;
            this.packetsLost = packetsLost;
            this.retransmittedPacketsSent = retransmittedPacketsSent;
            this.framesEncoded = framesEncoded;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.availableOutgoingBitrateBps = availableOutgoingBitrateBps;
            this.rttMs = rttMs;
            // A null reason or encoder becomes "?", so describe never prints null.
            this.qualityLimitationReason = qualityLimitationReason != null ? qualityLimitationReason : "?";
            this.encoderImpl = encoderImpl != null ? encoderImpl : "?";
        }
    }

    /** 两次采样之间的瞬时量。算不出时对应位为 UNKNOWN。 */
    public static final class Derived {
        /** 发码率 bps。 */
        public final double sendBitrateBps;
        public final double encodeFps;
        /** 期间丢包率。分母 0 时 UNKNOWN。 */
        public final double lossRatio;
        /** 期间重传率。分母 0 时 UNKNOWN。 */
        public final double retransmitRatio;

        Derived(double sendBitrateBps, double encodeFps, double lossRatio, double retransmitRatio) {
            this.sendBitrateBps = sendBitrateBps;
            this.encodeFps = encodeFps;
            this.lossRatio = lossRatio;
            this.retransmitRatio = retransmitRatio;
        }
    }

    /**
     * This single instance is returned for every rejected pair; its fields are final, so callers
     * cannot alter it.
     */
    private static final Derived ALL_UNKNOWN = new Derived(UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN);

    /** 由相邻两次累计样本差分出瞬时量。prev=null(首次)、时间不前进或计数器回退 → 全 UNKNOWN。 */
    public static Derived derive(Sample prev, Sample cur) {
        if (prev == null) return ALL_UNKNOWN;
        long dtMs = cur.atMs - prev.atMs;
        if (dtMs <= 0) return ALL_UNKNOWN;
        // 任一累计计数回退都算这次作废。
        if (cur.bytesSent < prev.bytesSent
                || cur.packetsSent < prev.packetsSent
                || cur.packetsLost < prev.packetsLost
                || cur.retransmittedPacketsSent < prev.retransmittedPacketsSent
                || cur.framesEncoded < prev.framesEncoded) {
            return ALL_UNKNOWN;
        }
        double sec = dtMs / 1000.0;
        // Bitrate stays in bps here; for example, 125000 bytes over 1000 ms gives 1000000 bps,
        // which describe shows as 1000kbps.
        double bitrate = (cur.bytesSent - prev.bytesSent) * 8.0 / sec;
        double fps = (cur.framesEncoded - prev.framesEncoded) / sec;
        long dSent = cur.packetsSent - prev.packetsSent;
        long dLost = cur.packetsLost - prev.packetsLost;
        long dRetx = cur.retransmittedPacketsSent - prev.retransmittedPacketsSent;
        // Loss uses sent-plus-lost as the denominator: 98 sent and 2 lost give 2/100 = 0.02,
        // printed as 2.00%. Retransmits are divided by packets sent only, so 5 retransmits among
        // 98 sent give about 0.051.
        long dSent2 = dSent + dLost;
        double loss = dSent2 > 0 ? (double) dLost / dSent2 : UNKNOWN;
        double retx = dSent > 0 ? (double) dRetx / dSent : UNKNOWN;
        return new Derived(bitrate, fps, loss, retx);
    }

    /** 一行速览：发送分辨率/帧率/发码率/可获得带宽/RTT/期间丢包/重传/受限原因/编码器。 */
    public static String describe(Sample s, Derived d) {
        // Locale.ROOT keeps the decimal separator a dot whatever the device locale, so the line
        // always has the same format.
        return String.format(Locale.ROOT,
                "%dx%d fps=%s send=%s avail=%s rtt=%s loss=%s retx=%s limit=%s enc=%s",
                s.frameWidth, s.frameHeight, num(d.encodeFps, 1), kbps(d.sendBitrateBps),
                kbps(s.availableOutgoingBitrateBps), num(s.rttMs, 0),
                pct(d.lossRatio), pct(d.retransmitRatio), s.qualityLimitationReason, s.encoderImpl);
    }

    private static String num(double v, int d) {
        // d is the number of decimals, so fps prints with one decimal and RTT with none.
        return (v == UNKNOWN || v < 0) ? "?" : String.format(Locale.ROOT, "%." + d + "f", v);
    }

    private static String kbps(double bps) {
        return (bps == UNKNOWN || bps < 0) ? "?" : String.format(Locale.ROOT, "%.0fkbps", bps / 1000.0);
    }

    private static String pct(double ratio) {
        return (ratio == UNKNOWN || ratio < 0) ? "?"
                : String.format(Locale.ROOT, "%.2f%%", ratio * 100.0);
    }

}
