/*
 * Propagates face keypoints from the frame they were detected in to later frames. submit hands
 * each gray frame to one background worker and drops the frame if the worker is busy. The worker
 * stores the frame in a 12-slot history ring. On a new face frame it re-anchors against the stored
 * gray nearest the capture time. It then tries a similarity fit between anchor-time and frame-time
 * eye positions, or else tracks an anchor subset by optical flow and fits a similarity transform,
 * and applies the result to every anchor point. Eye samples live in a separate 64-slot ring locked
 * on eyeT, which eyeCompensateNow reads on the caller's thread.
 */
package com.bellemex.beauty.face;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 光流关键点传播器。
 *
 * 把锚定帧的关键点子集在后续帧中逐帧追踪，再用相似变换拟合「锚点 → 追踪点」的整体运动，
 * 乘到全部关键点上得到当前帧点。另有一路用眼位（submitEyes 记录）拟合相似变换作补偿来源，
 * 眼位可用时优先于光流。
 *
 * 工作流：
 *   submit(gray, w, h, nanos, face)：重活丢后台 worker，忙则丢弃本帧
 *     ├─ onFrame：本帧灰度 + 时间戳写入环形缓冲
 *     ├─ anchor：新人脸帧时按取脸时刻找最近的历史灰度，重设锚点与参考帧
 *     └─ propagateByEyes / propagate → latestPts
 *   eyeCompensateNow：按当前时刻用眼位把人脸点推到 now
 */
public final class FlowPropagator {

    // 锚点子集点数上限
    private static final int TRACK_POINTS = 40;

    // 灰度历史环形缓冲容量
    private static final int HISTORY = 12;

    /**
     * Not final because reconfigureForTest swaps in a new tracker.
     */
    private FlowTracker flow = new FlowTracker(3, 6, 8);
    private final SimilarityFit fit = new SimilarityFit();

    // 时间轴环形缓冲：每槽是一份灰度 + 它的时间戳。锚定帧按取脸时刻在其中找最近的一帧
    // （findGray）。onFrame 写端用 histHead 指向下一写槽
    private final long[] histTime = new long[HISTORY];
    /**
     * A null slot is empty and findGray skips it; the old array of a slot is passed back to
     * FlowTracker.toGray on the next write to that slot.
     */
    private final float[][] histGray = new float[HISTORY][];
    private int histHead;
    // 历史灰度的宽高（尺寸变化时清空缓冲）
    private int histW, histH;
    /**
     * True while an anchor is set and tracking has not failed; cleared on a size change, a failed
     * track or reset.
     */
    private boolean live;

    // 当前锚点（子集索引 + 子集参考坐标）
    private int[] subIdx;
    private float[] anchorSub;
    /**
     * Face frame number of the current anchor; Long.MIN_VALUE makes the next face frame re-anchor.
     */
    private long anchorFrame = Long.MIN_VALUE;
    // 追踪起点与追踪结果（追踪坐标）
    private float[] trackPts, scratch;
    // 锚定帧全部关键点（原图坐标）
    private float[] anchorAll;
    // anchorAll 在追踪坐标下的副本
    private float[] anchorAllTrack;
    // 原图坐标 → 追踪坐标的缩放
    private float anchorScaleX = 1f, anchorScaleY = 1f;
    // 锚定帧的人脸分析尺寸（眼位折算与同脸校验用）
    private int anchorFaceW, anchorFaceH;
    /**
     * Written by both propagateByEyes and propagate, and not cleared when a frame fails, only by
     * reset.
     */
    private volatile float[] latestCoefficients; // 最近一次拟合的相似变换系数（平移分量已换回原图坐标）
    private boolean[] ok;

    // 选点策略：0=关键点等距取子集 2=按可追踪度从外包框格点中选 其他=按可追踪度从关键点中选
    static int selectMode = 2;
    // 追踪成功后把当前帧推为下一帧的参考帧（否则每帧都从锚点出发追踪）
    static boolean relay = true;

    // worker 线程写、渲染线程读，故 volatile
    private volatile float[] latestPts;
    // 最近成功出点的人脸帧号
    private volatile long latestFrame = Long.MIN_VALUE;

    // 后台 worker：追踪与拟合不占调用线程；忙时丢弃新帧而非排队
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
        r -> { Thread t = new Thread(r, "beauty-flow"); t.setPriority(3); return t; });
    /**
     * Set by submit before queueing and cleared in the task's finally or on rejection, so at most
     * one task is in flight.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private volatile boolean released;

    // 眼位环形缓冲（submitEyes 写入），供眼位补偿按时刻查找 / 插值 / 外推
    private static final int EYE_SLOTS = 64;
    private static final long EYE_FRESH_NANOS = 66_000_000L; // 当前帧眼位查找容差 / 外推间隔上限
    private static final long EYE_MATCH_NANOS = 16_000_000L; // 锚定帧眼位匹配容差
    private static final long EYE_NOW_MAX_NANOS = 100_000_000L; // now 距最新眼位的最大外推距离
    /**
     * Eye ring: eyeHead is the next slot to write and eyeCount stops at EYE_SLOTS, after which the
     * oldest entry is overwritten.
     */
    private final long[] eyeT = new long[EYE_SLOTS];
    private final float[] eyeXY = new float[EYE_SLOTS * 4]; // [leftX,leftY,rightX,rightY]
    private final int[] eyePlaneW = new int[EYE_SLOTS], eyePlaneH = new int[EYE_SLOTS];
    private int eyeHead;
    private volatile int eyeCount;
    private final float[] eyeA = new float[6];   // 锚定帧眼位，复用免分配
    private final float[] eyeB = new float[6];   // 当前帧眼位
    private final float[] eyeFrom = new float[8], eyeTo = new float[8]; // 拟合参考/目标，复用免分配
    private final boolean[] eyeOk = new boolean[]{ true, true, true, true }; // 恒全真，复用免分配
    private int eyeWin, eyeTotal;                // 眼位补偿命中统计（诊断，每 120 次出一行）

    /** 记一帧眼位（分析平面像素 + 平面尺寸 + 时间戳）。 */
    public void submitEyes(float lx, float ly, float rx, float ry, int planeW, int planeH, long nanos) {
        // Samples need a positive timestamp and a positive plane size.
        if (planeW <= 0 || planeH <= 0 || nanos <= 0 || released) return;
        if (Float.isNaN(lx) || Float.isNaN(rx)) return;
        // Every reader of the eye ring locks the same eyeT array, because the worker and
        // eyeCompensateNow's caller read it while submitEyes writes it.
        synchronized (eyeT) {
            int i = eyeHead;
            eyeT[i] = nanos;
            eyeXY[i * 4] = lx;  eyeXY[i * 4 + 1] = ly;
            eyeXY[i * 4 + 2] = rx;  eyeXY[i * 4 + 3] = ry;
            eyePlaneW[i] = planeW; eyePlaneH[i] = planeH;
            eyeHead = (i + 1) % EYE_SLOTS;
            eyeCount = Math.min(EYE_SLOTS, eyeCount + 1);
        }
    }

    /** 测试入口：换光流参数。 */
    void reconfigureForTest(int levels, int winR) {
        // Clearing live and anchorFrame makes the next face frame anchor against the new tracker.
        flow = new FlowTracker(levels, winR, 8);
        live = false;
        anchorFrame = Long.MIN_VALUE;
    }

    /** 取环内时间戳离 nanos 最近的眼位，差超过 tol 视为无。out = [lx,ly,rx,ry,planeW,planeH]。 */
    private boolean eyesAt(long nanos, float[] out, long tol) {
        synchronized (eyeT) {
            if (eyeCount == 0) return false;
            int best = -1;
            long bestDt = Long.MAX_VALUE;
            for (int k = 0; k < eyeCount; k++) {
                // Walks from newest to oldest; the double modulo keeps the index non-negative,
                // e.g. eyeHead 0 and k 0 give -1, which maps to 63.
                int i = ((eyeHead - 1 - k) % EYE_SLOTS + EYE_SLOTS) % EYE_SLOTS;
                long dt = Math.abs(eyeT[i] - nanos);
                // Strict less-than keeps the newer sample when two are equally close, since the
                // scan runs newest first.
                if (dt < bestDt) { best = i; bestDt = dt; }
            }
            if (best < 0 || bestDt > tol) return false;
            System.arraycopy(eyeXY, best * 4, out, 0, 4);
            out[4] = eyePlaneW[best]; out[5] = eyePlaneH[best];
            return true;
        }
    }

    /**
     * 喂入一帧灰度（与取脸结果同源）。重活（入环 / 锚定 / 追踪）丢专用 worker，不占调用线程；
     * worker 忙则丢弃本帧。
     */
    public void submit(byte[] gray, int w, int h, long frameId, FaceData face) {
        if (gray == null || w <= 0 || h <= 0 || released) return;
        // Recorded before the busy check, so frames that are later dropped are recorded too.
        FlowTrace.record(gray, w, h, frameId, face); // 诊断记录
        if (!busy.compareAndSet(false, true)) return; // worker 忙：丢弃当前帧(非排队追)
        try {
            worker.execute(() -> {
                // Locks the instance so reset cannot run in the middle of onFrame, anchor and
                // propagate.
                synchronized (FlowPropagator.this) {
                try {
                    onFrame(gray, w, h, frameId);
                    // For a repeated face frame, anchor only returns live, so propagation
                    // continues from the existing anchor.
                    if (face != null && face.hasFace() && anchor(face)) {
                        // 算出的当前帧点先落一个新数组再换引用，不原地改写已发布的点数组
                        float[] all = anchorAll;
                        if (all != null) {
                            float[] pts0 = new float[all.length];
                            // frameId is used as this frame's nanosecond timestamp here and in
                            // onFrame.
                            boolean eyeHit = propagateByEyes(face.capturedAtNanos, frameId, pts0);
                            // Short-circuits: on an eye hit optical flow does not run, so trackPts
                            // and the flow reference do not advance that frame.
                            boolean ptsOk = eyeHit || propagate(pts0);
                            if (!ptsOk) {
                                // Failures still count toward the 120-attempt statistics window.
                                latestPts = null; eyeTotal++;
                            } else {
                                latestPts = pts0; latestFrame = face.frame;
                                if (eyeHit) eyeWin++;
                                eyeTotal++;
                            }
                            // Percentages use integer division, e.g. eyeWin 90 of 120 logs 75%
                            // eyes and 25% flow.
                            if (eyeTotal >= 120) {
                                Log.i("BeautyFlow", String.format(Locale.US,
                                    "补偿来源:眼位 %d%% / 光流 %d%%(近 %d 次)",
                                    eyeWin * 100 / eyeTotal, (eyeTotal - eyeWin) * 100 / eyeTotal, eyeTotal));
                                eyeWin = 0; eyeTotal = 0;
                            }
                        }
                    } else {
                        // No face, or anchoring failed: nothing is published for this frame.
                        latestPts = null;
                    }
                } catch (Throwable t) {
                    // Any error clears the output; the finally still releases busy.
                    latestPts = null;
                } finally {
                    busy.set(false);
                }
                }
            });
        } catch (RuntimeException e) {
            // execute throws once the executor is shut down; clearing busy keeps the flag
            // consistent, and later submits return early on released.
            busy.set(false); // 已 shutdown 时被拒
        }
    }

    /** 等 worker 空闲；超时返回 false。 */
    boolean awaitIdle(long timeoutMs) {
        // Spins with yield, polling busy until it clears or the deadline passes.
        long stop = System.nanoTime() + timeoutMs * 1_000_000L;
        while (busy.get()) { if (System.nanoTime() > stop) return false; Thread.yield(); }
        return true;
    }

    /** 当前帧关键点（原图像素坐标）；无则 null。 */
    public float[] latestPoints() { return latestPts; }

    /** 最近成功出点的人脸帧号（Long.MIN_VALUE=尚无）。 */
    public long latestFaceFrame() { return latestFrame; }

    public float[] latestCoefficients() { return latestCoefficients; }

    /**
     * Shutdown lets a running task finish; later submits return at the released check.
     */
    public void release() { released = true; worker.shutdown(); }

    /** 本帧灰度 + 时间戳写入环形缓冲；尺寸变化时清空缓冲。 */
    private void onFrame(byte[] gray, int w, int h, long nanos) {
        if (gray == null || w <= 0 || h <= 0) return;
        // A size change drops every stored gray so findGray never returns one of the old size;
        // clearing live forces a re-anchor on the next new face frame.
        if (histW != w || histH != h) { histW = w; histH = h; Arrays.fill(histGray, null); live = false; }
        int slot = histHead;
        histGray[slot] = FlowTracker.toGray(gray, w, h, histGray[slot]);
        histTime[slot] = nanos;
        histHead = (histHead + 1) % HISTORY;
    }

    /**
     * 新人脸帧时重设锚点：按取脸时刻找最近的历史灰度作参考帧，取关键点子集作追踪起点。
     * 无脸或同一帧时不重锚，返回当前 live。
     */
    private boolean anchor(FaceData face) {
        // Returns live unchanged for the frame already anchored, so a failed track stays failed
        // until a new face frame arrives.
        if (face == null || !face.hasFace() || face.frame == anchorFrame) return live;
        float[] gray = findGray(face.capturedAtNanos);
        // No stored gray within 40 ms of the capture time, so the anchor is dropped.
        if (gray == null) { live = false; return false; }
        // Only the first face is tracked.
        float[] pts = face.faces.get(0).pts; // 原图像素
        // Scale from face analysis pixels to history pixels, e.g. a face width of 480 and a gray
        // width of 240 give sx 0.5.
        float sx = (float) histW / face.width;
        float sy = (float) histH / face.height;
        anchorScaleX = sx; anchorScaleY = sy;
        anchorFaceW = face.width; anchorFaceH = face.height;
        int n = pts.length / 2;

        // 子集索引按 min(TRACK,n) 等距铺满 [0,n-1] 后缓存；后续只重填坐标
        if (subIdx == null || subIdx.length != Math.min(TRACK_POINTS, n)) {
            int m = Math.min(TRACK_POINTS, n);
            subIdx = new int[m];
            // Example: n 478 and m 40 give index i*477/39, so 0, 12, 24 and so on up to 477; the
            // long product avoids overflow and max(1, m-1) avoids dividing by zero when m is 1.
            for (int i = 0; i < m; i++) subIdx[i] = (int) ((long) i * (n - 1) / Math.max(1, m - 1));
            anchorSub = new float[m * 2];
            trackPts = new float[m * 2];
            scratch = new float[m * 2];
            ok = new boolean[m];
        }
        // Copied so the anchor is kept apart from the face object's array.
        anchorAll = pts.clone();
        anchorAllTrack = toTrackingCoords(pts, sx, sy);
        // Set before point selection, which scores candidates with flow.trackability.
        flow.setReference(gray, histW, histH); // 锚定帧灰度作参考帧
        if (selectMode == 0) {
            // 等距：直接用子集索引对应的关键点
            for (int i = 0; i < subIdx.length; i++) {
                anchorSub[i * 2] = pts[subIdx[i] * 2] * sx;
                anchorSub[i * 2 + 1] = pts[subIdx[i] * 2 + 1] * sy;
            }
        } else {
            selectByTrackability(pts, sx, sy, selectMode == 2);
        }
        // Tracking starts from the anchor positions.
        System.arraycopy(anchorSub, 0, trackPts, 0, anchorSub.length);
        anchorFrame = face.frame;
        live = true;
        return true;
    }

    /**
     * 按光流可追踪度降序取前 K 个候选作锚点。matchVerify 时候选为关键点外包框上的 16×16 格点，
     * 否则为关键点本身。
     */
    private void selectByTrackability(float[] pts, float sx, float sy, boolean matchVerify) {
        int n = pts.length / 2;
        float[] cx, cy;
        if (matchVerify) {
            // 候选区 = 关键点外包框按 sc 缩心后铺格
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                float x = pts[i * 2] * sx, y = pts[i * 2 + 1] * sy;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            }
            float sc = selectMode >= 3 ? 0.62f : 1f;
            float mx = (minX + maxX) * 0.5f, my = (minY + maxY) * 0.5f;
            float hx = (maxX - minX) * 0.5f * sc, hy = (maxY - minY) * 0.5f * sc;
            int g = 16;
            cx = new float[g * g];  cy = new float[g * g];
            for (int j = 0; j < g; j++)
                for (int i = 0; i < g; i++) {
                    // Candidates sit at cell centres of a 16×16 grid over the box, e.g. column 0
                    // is at mx - hx + hx/16.
                    cx[j * g + i] = mx - hx + hx * 2f * (i + 0.5f) / g;
                    cy[j * g + i] = my - hy + 2f * hy * (j + 0.5f) / g;
                }
        } else {
            cx = new float[n];  cy = new float[n];
            for (int i = 0; i < n; i++) { cx[i] = pts[i * 2] * sx; cy[i] = pts[i * 2 + 1] * sy; }
        }
        int m = cx.length;
        float[] sc2 = new float[m];
        Integer[] order = new Integer[m];
        for (int i = 0; i < m; i++) { sc2[i] = flow.trackability(cx[i], cy[i]); order[i] = i; }
        // Sorts indices by score, highest first.
        Arrays.sort(order, (a, b) -> Float.compare(sc2[b], sc2[a]));
        int k = anchorSub.length / 2;
        for (int i = 0; i < k; i++) {
            int gi = order[Math.min(i, m - 1)]; // K>候选数时重复末位候选
            anchorSub[i * 2] = cx[gi]; anchorSub[i * 2 + 1] = cy[gi];
        }
    }

    /**
     * 用锚定帧与当前帧的眼位拟合相似变换，乘到锚点上得当前帧点。返回 false 时调用侧回退光流。
     */
    private boolean propagateByEyes(long nowNanos, long frameId, float[] out) {
        // Needs an anchor and face size, and an output array the same length as the anchor points.
        if (anchorAllTrack == null || anchorAll == null || out.length != anchorAll.length || anchorFaceW <= 0 || anchorFaceH <= 0) return false;
        // The anchor eye sample must lie within 16 ms of capture and the current one within 66 ms
        // of frameId.
        if (!eyesAt(nowNanos, eyeA, EYE_MATCH_NANOS)) return false;
        if (!eyesAt(frameId, eyeB, EYE_FRESH_NANOS)) return false;
        if (!sameFace(eyeA)) return false; // 眼位与锚定帧的脸对不上
        // All four pairs are marked valid in eyeOk.
        fillPair(eyeA, eyeFrom); fillPair(eyeB, eyeTo);
        if (!fit.fit(eyeFrom, eyeTo, eyeOk)) return false;
        float s = fit.scale();
        // Scales outside [0.5, 2] are rejected; unlike propagate this leaves live set, so optical
        // flow can still be tried.
        if (s < 0.5f || s > 2f) return false;
        // The fit is made in tracking coordinates, so the result is divided back to original
        // pixels.
        fit.apply(anchorAllTrack, out);
        toFaceCoordsInPlace(out, anchorScaleX, anchorScaleY);
        // Translation is rescaled per axis, e.g. c[2] 10 with anchorScaleX 0.5 becomes 20.
        float[] c = fit.coefficients(); c[2] /= anchorScaleX; c[3] /= anchorScaleY;
        latestCoefficients = c;
        return true;
    }

    /**
     * 取最新眼位；now 晚于它 5ms 以上且有前一点时，按两点速度线性外推到 now（倍数封顶 2.5）。
     * 无眼位或 now 距最新眼位超窗返回 false。
     */
    private boolean eyesExtrapolated(long nowNanos, float[] nowOut) {
        synchronized (eyeT) {
            if (eyeCount == 0) return false;
            // Slot of the newest sample.
            int head = ((eyeHead - 1) % EYE_SLOTS + EYE_SLOTS) % EYE_SLOTS;        // 最新
            long lastAge = nowNanos - eyeT[head];
            // Accepts a newest sample up to 16 ms after now and up to 100 ms before it.
            if (lastAge < -EYE_MATCH_NANOS || lastAge > EYE_NOW_MAX_NANOS) return false;
            System.arraycopy(eyeXY, head * 4, nowOut, 0, 4);
            nowOut[4] = eyePlaneW[head]; nowOut[5] = eyePlaneH[head];
            // now 晚于最新 5ms 以上且有前一点、间隔合理、平面尺寸相同 → 线速度外推；否则用最新
            if (lastAge > 5_000_000L && eyeCount >= 2) {
                int prev = ((eyeHead - 2) % EYE_SLOTS + EYE_SLOTS) % EYE_SLOTS;
                long interval = eyeT[head] - eyeT[prev];
                if (interval > 0 && interval <= EYE_FRESH_NANOS && eyePlaneW[prev] == eyePlaneW[head] && eyePlaneH[prev] == eyePlaneH[head]) {
                    // Example: age 40 ms and interval 33 ms give k ≈ 1.21, and that multiple of
                    // the last step's displacement is added.
                    float k = Math.min((float) lastAge / interval, 2.5f);
                    for (int i = 0; i < 4; i++) nowOut[i] += (eyeXY[head * 4 + i] - eyeXY[prev * 4 + i]) * k;
                }
            }
            return true;
        }
    }

    /**
     * 在 nanos 两侧最近的眼位间线性插值（间隔 ≤80ms 且平面尺寸相同）；不成则退回按时刻最近匹配。
     */
    private boolean eyesInterpolated(long nanos, float[] out) {
        synchronized (eyeT) {
            if (eyeCount == 0) return false;
            int before = -1, after = -1;
            long beforeT = Long.MIN_VALUE, afterT = Long.MAX_VALUE;
            for (int k = 0; k < eyeCount; k++) {
                int i = ((eyeHead - 1 - k) % EYE_SLOTS + EYE_SLOTS) % EYE_SLOTS;
                long t = eyeT[i];
                if (t <= nanos && t > beforeT) { before = i; beforeT = t; }
                if (t >= nanos && t < afterT) { after = i; afterT = t; }
            }
            // When a sample matches nanos exactly, before equals after; interpolation is skipped
            // and eyesAt returns that exact sample.
            if (before >= 0 && after >= 0 && after != before) {
                long span = afterT - beforeT;
                if (span <= 80_000_000L && eyePlaneW[before] == eyePlaneW[after] && eyePlaneH[before] == eyePlaneH[after]) {
                    // Fraction along the span, e.g. 10 ms after a sample in a 40 ms span gives k
                    // 0.25.
                    float k = (float) (nanos - beforeT) / span;
                    for (int j = 0; j < 4; j++) {
                        float a = eyeXY[before * 4 + j];
                        out[j] = a + (eyeXY[after * 4 + j] - a) * k;
                    }
                    out[4] = eyePlaneW[before]; out[5] = eyePlaneH[before];
                    return true;
                }
            }
        }
        // Runs outside the lock; eyesAt takes it again itself.
        return eyesAt(nanos, out, EYE_MATCH_NANOS);
    }

    /**
     * 用锚定帧（插值）与 now（外推）的眼位拟合相似变换，把人脸点推到 now 写入 out；
     * cf 非空时带出前 4 个系数。失败原因计入 rtMiss。
     */
    public boolean eyeCompensateNow(FaceData face, long nowNanos, float[] out, float[] cf) {
        if (face == null || !face.hasFace() || released) return false;
        Face F = face.faces.get(0);
        // Output must match the face's point count.
        if (out.length != F.pts.length) return false;
        if (!eyesInterpolated(face.capturedAtNanos, rtEyeA)) { rtMiss[0]++; logRtDelta("锚点", face.capturedAtNanos); return false; }
        if (!eyesExtrapolated(nowNanos, rtEyeB)) { rtMiss[1]++; logRtDelta("当前", nowNanos); return false; }
        // The iris check only runs for faces with at least 956 coordinates; shorter point sets
        // skip it.
        if (F.pts.length >= 956 && !eyesMatchFace(rtEyeA, F, face.width, face.height)) { rtMiss[2]++; return false; } // 眼位与这张脸对不上
        // Eyes are mapped to the face's own width×height plane, unlike fillPair, which maps to
        // tracking coordinates.
        fillPairPlane(rtEyeA, rtFrom, face.width, face.height); fillPairPlane(rtEyeB, rtTo, face.width, face.height);
        if (!rtFit.fit(rtFrom, rtTo, rtOk)) { rtMiss[3]++; return false; }
        float s = rtFit.scale(); if (s < 0.5f || s > 2f) { rtMiss[4]++; return false; }
        // Applied directly to the face points in original pixels, so no scale conversion follows.
        rtFit.apply(F.pts, out);
        if (cf != null && cf.length >= 4) System.arraycopy(rtFit.coefficients(), 0, cf, 0, 4);
        return true;
    }
    /**
     * Scratch used only by eyeCompensateNow, kept apart from the worker's fit and eyeA/eyeB.
     */
    private final SimilarityFit rtFit = new SimilarityFit();     // 复用免分配
    private final float[] rtEyeA = new float[6];   // 锚定帧(插值到 capturedAtNanos)
    private final float[] rtEyeB = new float[6];   // 当前(外推到 nowNanos)
    private final float[] rtFrom = new float[8], rtTo = new float[8];
    private final boolean[] rtOk = new boolean[]{ true, true, true, true };
    /**
     * Public failure counters, one per early return of eyeCompensateNow.
     */
    public final int[] rtMiss = new int[5];       // 0 锚定帧无眼位 1 当前越界 2 换脸 3 拟合败 4 尺度怪
    private int rtDeltaLog;

    /** 诊断：每 150 次失败打印一次环内眼位数与最新眼位的时间差。 */
    private void logRtDelta(String which, long frameT) {
        // Post-increment logs the 1st, 151st and so on failure.
        if (rtDeltaLog++ % 150 != 0) return;
        int n; long lastT;
        synchronized (eyeT) {
            n = eyeCount;
            lastT = n > 0 ? eyeT[((eyeHead - 1) % EYE_SLOTS + EYE_SLOTS) % EYE_SLOTS] : 0L;
        }
        Log.i("BeautyFlow", String.format(Locale.US,
            "同帧掉链[%s] 环内=%d 要找与最新差=%.1fms", which, n, n > 0 ? (frameT - lastT) / 1e6 : Double.NaN));
    }

    /** 双眼眼位折算到 w×h 平面，再沿眼线法向补两点，凑成 4 点对供相似拟合。 */
    private static void fillPairPlane(float[] eyes, float[] out, int w, int h) {
        // Rescales from the plane the eyes were measured in, e.g. a plane width of 640 and w 1280
        // give kx 2.
        float kx = w / eyes[4];
        float ky = h / eyes[5];
        float lx = eyes[0] * kx, ly = eyes[1] * ky;
        float rx = eyes[2] * kx, ry = eyes[3] * ky;
        // The eye vector rotated by 90°, the same length as the eye distance, e.g. eyes at
        // (100,100) and (160,100) add (100,160) and (160,160).
        float nx = -(ry - ly), ny = rx - lx;
        out[0] = lx; out[1] = ly;
        out[2] = rx; out[3] = ry;
        out[4] = lx + nx; out[5] = ly + ny;
        out[6] = rx + nx; out[7] = ry + ny;
    }

    /** 眼位中点与虹膜质心中点的距离、眼距与虹膜距之比都在容差内时视为同一张脸。 */
    private static boolean eyesMatchFace(float[] eyes, Face face, int w, int h) {
        float kx = w / eyes[4];
        float ky = h / eyes[5];
        float ex = (eyes[0] + eyes[2]) / 2f * kx;
        float ey = (eyes[1] + eyes[3]) / 2f * ky;
        float eyeDist = (float) Math.hypot((eyes[2] - eyes[0]) * kx, (eyes[3] - eyes[1]) * ky);
        float lxs = 0f, lys = 0f, rxs = 0f, rys = 0f;
        for (int i : Landmarks.LEFT_IRIS) { lxs += face.x(i); lys += face.y(i); }
        for (int i : Landmarks.RIGHT_IRIS) { rxs += face.x(i); rys += face.y(i); }
        float lx = lxs / Landmarks.LEFT_IRIS.length, ly = lys / Landmarks.LEFT_IRIS.length;
        float rx = rxs / Landmarks.RIGHT_IRIS.length, ry = rys / Landmarks.RIGHT_IRIS.length;
        float[] box = face.bbox();
        float faceW = Math.max(1f, box[2] - box[0]);
        // Rejects when the eye midpoint is farther than 15% of the bbox width from the iris
        // midpoint.
        if ((float) Math.hypot(ex - (lx + rx) / 2f, ey - (ly + ry) / 2f) > faceW * 0.15f) return false;
        float irisDist = (float) Math.hypot(rx - lx, ry - ly);
        // The ratio test is skipped when the irises nearly coincide, avoiding a division by about
        // zero.
        if (irisDist > 0.001f) {
            float ratio = eyeDist / irisDist;
            if (ratio < 0.6f || ratio > 1.7f) return false;
        }
        return true;
    }

    /** 同 eyesMatchFace，但与锚定帧关键点比较；锚点不足时视为通过。 */
    private boolean sameFace(float[] eyes) {
        float[] all = anchorAll;
        // Anchors with fewer than 956 coordinates pass without a check.
        if (all == null || all.length < 956) return true;
        // Anchor points are in the anchor face's pixel plane, so eyes are scaled to
        // anchorFaceW×anchorFaceH.
        float kx = anchorFaceW / eyes[4];
        float ex = (eyes[0] + eyes[2]) / 2f * kx;
        float ey = (eyes[1] + eyes[3]) / 2f * anchorFaceH / eyes[5];
        float eyeDist = (float) Math.hypot((eyes[2] - eyes[0]) * kx, (eyes[3] - eyes[1]) * anchorFaceH / eyes[5]);
        float lxs = 0f, lys = 0f, rxs = 0f, rys = 0f;
        for (int i : Landmarks.LEFT_IRIS) { lxs += all[i * 2]; lys += all[i * 2 + 1]; }
        for (int i : Landmarks.RIGHT_IRIS) { rxs += all[i * 2]; rys += all[i * 2 + 1]; }
        float lx = lxs / Landmarks.LEFT_IRIS.length, ly = lys / Landmarks.LEFT_IRIS.length;
        float rx = rxs / Landmarks.RIGHT_IRIS.length, ry = rys / Landmarks.RIGHT_IRIS.length;
        // Face width comes from the x span of all anchor points rather than a bbox.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (int i = 0; i < all.length / 2; i++) {
            minX = Math.min(minX, all[i * 2]);
            maxX = Math.max(maxX, all[i * 2]);
        }
        float faceW = Math.max(1f, maxX - minX);
        if ((float) Math.hypot(ex - (lx + rx) / 2f, ey - (ly + ry) / 2f) > faceW * 0.15f) return false;
        float irisDist = (float) Math.hypot(rx - lx, ry - ly);
        if (irisDist > 0.001f) {
            float ratio = eyeDist / irisDist;
            if (ratio < 0.6f || ratio > 1.7f) return false;
        }
        return true;
    }

    /** 双眼眼位折算到追踪坐标，再沿眼线法向补两点，凑成 4 点对供相似拟合。 */
    private void fillPair(float[] eyes, float[] out) {
        // Combines eye plane → face pixels → tracking pixels, e.g. plane 640, face 1280 and
        // anchorScaleX 0.25 give kx 0.5.
        float kx = anchorFaceW / eyes[4] * anchorScaleX;
        float ky = anchorFaceH / eyes[5] * anchorScaleY;
        float lx = eyes[0] * kx, ly = eyes[1] * ky;
        float rx = eyes[2] * kx, ry = eyes[3] * ky;
        float nx = -(ry - ly), ny = rx - lx;
        out[0] = lx; out[1] = ly;
        out[2] = rx; out[3] = ry;
        out[4] = lx + nx; out[5] = ly + ny;
        out[6] = rx + nx; out[7] = ry + ny;
    }

    /** 在最新灰度上追踪锚点子集并拟合相似变换，乘到全部锚点上得当前帧点；失败时撤锚。 */
    private boolean propagate(float[] out) {
        // The newest gray is the frame onFrame just wrote in the same task.
        float[] cur = latestGray();
        if (!live || cur == null) return false;
        float[] all = anchorAll;
        if (all == null || anchorAllTrack == null || out.length != all.length) return false;
        // At least 12 tracked points are needed, and the fit uses only points marked in ok;
        // failure clears live, so output stays null until a new face frame re-anchors.
        if (flow.track(cur, histW, histH, trackPts, scratch, ok) < 12 || !fit.fit(anchorSub, scratch, ok)) {
            live = false;
            return false;
        }
        float s = fit.scale();
        if (s < 0.5f || s > 2f) { live = false; return false; }
        fit.apply(anchorAllTrack, out);
        toFaceCoordsInPlace(out, anchorScaleX, anchorScaleY);
        float[] c = fit.coefficients(); c[2] /= anchorScaleX; c[3] /= anchorScaleY;
        latestCoefficients = c;
        // With relay each frame tracks from the previous result against the promoted frame;
        // without it trackPts restarts from the anchor subset.
        if (relay) {
            flow.promoteCurrentToReference();
            System.arraycopy(scratch, 0, trackPts, 0, trackPts.length);
        } else {
            System.arraycopy(anchorSub, 0, trackPts, 0, trackPts.length);
        }
        return true;
    }

    /**
     * Returns the internal array itself.
     */
    public float[] anchorPoints() { return anchorAll; }

    /**
     * Synchronized with the worker task; the gray history and the anchor arrays are left in place.
     */
    public synchronized void reset() {
        latestPts = null; latestCoefficients = null; latestFrame = Long.MIN_VALUE; live = false;
        anchorFrame = Long.MIN_VALUE; flow.reset();
    }

    /** pts 原图像素坐标 →(×scale) 追踪坐标 副本。 */
    static float[] toTrackingCoords(float[] pts, float sx, float sy) {
        // Returns a scaled copy and leaves pts unchanged.
        float[] out = pts.clone();
        for (int i = 0, n = out.length / 2; i < n; i++) { out[i * 2] *= sx; out[i * 2 + 1] *= sy; }
        return out;
    }

    /** 追踪坐标 →(÷scale) 原图像素，原地。 */
    static void toFaceCoordsInPlace(float[] pts, float sx, float sy) {
        for (int i = 0, n = pts.length / 2; i < n; i++) { pts[i * 2] /= sx; pts[i * 2 + 1] /= sy; }
    }

    /** 找时间戳离 nanos 最近的历史灰度；差不小于 40ms 返回 null。 */
    private float[] findGray(long nanos) {
        // Scans all slots, since their order in the ring does not matter here.
        float[] best = null;
        long bestDt = Long.MAX_VALUE;
        for (int i = 0; i < HISTORY; i++) {
            if (histGray[i] == null) continue;
            long dt = Math.abs(histTime[i] - nanos);
            if (dt < bestDt) { best = histGray[i]; bestDt = dt; }
        }
        // Strict bound, so a gap of exactly 40 ms fails.
        return bestDt < 40_000_000L ? best : null;
    }

    /** 最近写入的一帧灰度。 */
    private float[] latestGray() {
        // histHead is the next write slot, so the one before it is the newest; it is null before
        // any frame.
        return histGray[(histHead + HISTORY - 1) % HISTORY];
    }
}
