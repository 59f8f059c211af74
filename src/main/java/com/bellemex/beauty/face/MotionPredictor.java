package com.bellemex.beauty.face;

/**
 * 对人脸运动做短期线性外推, 补偿处理延迟带来的位置滞后。
 *
 * 用最近两次采样的脸心位移求平滑速度, 按采样陈旧度外推人脸中心的平移量。
 *
 * 若是静止时 v=0, 所有位移归零。
 * 同时算一个 “残差速度” —— 点集各点位移与脸心位移之差(归一化到脸宽/秒)。
 *   它度量整体平移之外的局部运动: 越大 => 剂量越该收。
 */
public final class MotionPredictor {

    /** 速度一阶低通的 EMA 系数。 越大越跟手, 越抖。 */
    private static final float VEL_SMOOTH = 0.8f;

    /** 外推允许的最大位移 = faceWidth * 此比例。 */
    private static final float MAX_SHIFT_OF_FACE = 0.5f;

    /** 采样陈旧度在此以内满置信，之后线性衰减。 */
    private static final float FULL_MS = 80f;

    /** 外推所用陈旧度的上限。 */
    private static final float MAX_AGE_MS = 400f;

    /** 衰减末端最低置信度 —— 不会降到 0。 */
    private static final float MIN_CONFIDENCE = 0.38f;

    /** 衰减终点: FULL_MS -> DECAY_MS 线性降至 MIN_CONFIDENCE。 */
    private static final float DECAY_MS = 250f;

    /** reshape 的退让阈值 (残差速度, 脸宽/秒): 低于 SOFT 不退, 高于 HARD 全部静默。 */
    private static final float SPEED_SOFT = 0.35f;
    private static final float SPEED_HARD = 1.2f;

    /** 妆容阈值更严。 */
    private static final float MAKEUP_SOFT = 0.20f;
    private static final float MAKEUP_HARD = 0.75f;

    private long  lastFrameId = Long.MIN_VALUE;
    private float lastCx, lastCy;
    private long  lastNanos;
    private float vx, vy;          // 脸心平滑速度, 像素/毫秒
    private float faceW = 1f;      // 脸宽, 用于上限/归一化

    private float residual;        // 残差速度, 脸宽/秒
    private float[] lastPts;       // 上一采样的点集
    private boolean primed;

    /**
     * 喂一个新的采样点。同一 frameId 多次调用是廉价的空操作。
     *
     * @param points 人脸点集 [x0,y0, x1,y1, ...], 可为 null
     * @param cx     人脸中心 X
     * @param cy     人脸中心 Y
     * @param faceW  人脸宽, 仅 > 1 时采用
     */
    public void observe(long frameId, float[] points, float cx, float cy, float faceW, long nanos) {
        // Repeated calls for the same frame leave every field unchanged, including the anchor and
        // the timestamp.
        if (frameId == lastFrameId) return;

        if (!primed) {
            // 首个采样只立锚点, 无速度可算。
            primed = true;
        } else {
            // Nanosecond difference converted to milliseconds, so vx and vy are in pixels per
            // millisecond.
            float dtMs = (nanos - lastNanos) / 1_000_000f;
            // 守门: 时钟异常(过小/过大)不更新速度, 速度清零 + 残差清零, 退化为不外推。
            if (dtMs <= 1f || dtMs >= 600f) {
                vx = vy = 0f;
                residual = 0f;
            } else {
                float moveX = cx - lastCx;
                float moveY = cy - lastCy;
                float evx = moveX / dtMs;       // 像素/毫秒
                float evy = moveY / dtMs;
                // EMA step: 80% of the new velocity sample and 20% of the previous value.
                vx += (evx - vx) * VEL_SMOOTH;
                vy += (evy - vy) * VEL_SMOOTH;

                // 残差: 点集实测位移与脸心位移之差。
                // 仅在点集长度一致时才计算。
                updateResidual(points, moveX, moveY, dtMs);
            }
        }

        lastFrameId = frameId;
        lastCx = cx; lastCy = cy; lastNanos = nanos;
        // Copied so that a caller reusing its buffer cannot change the baseline for the next
        // residual.
        lastPts = points == null ? null : points.clone();
        if (faceW > 1f) this.faceW = faceW;
    }

    /** 以脸心平移 (predMoveX, predMoveY) 为基准, 与点集实测平移求残差; 点集不可比时不更新。 */
    private void updateResidual(float[] points, float predMoveX, float predMoveY, float dtMs) {
        float[] prev = lastPts;
        if (points == null || prev == null || prev.length != points.length || points.length < 2) {
            return;
        }
        int n = points.length / 2;
        double err = 0;
        for (int i = 0; i < n; i++) {
            float ex = (points[i * 2] - prev[i * 2]) - predMoveX;
            float ey = (points[i * 2 + 1] - prev[i * 2 + 1]) - predMoveY;
            err += Math.sqrt(ex * ex + ey * ey);
        }
        float errPx = (float) (err / n);                  // 平均残差, 像素
        float faceWSafe = Math.max(faceW, 1f);
        // Example: a 3 px mean residual over 33 ms with faceW 200 gives 3*1000/(33*200) ≈ 0.45
        // face widths per second.
        float sample = errPx * 1000f / (dtMs * faceWSafe); // 归一化速度: 脸宽/秒
        residual += (sample - residual) * VEL_SMOOTH;
    }

    /** 复位。 */
    public void reset() {
        // faceW is kept across reset. The next observe only re-anchors and computes no velocity.
        primed = false;
        vx = vy = 0f;
        residual = 0f;
        lastFrameId = Long.MIN_VALUE;
        lastPts = null;
    }

    /**
     * 预测自上次采样起 ageMs 后的平移量, 长度不超过 faceW * MAX_SHIFT_OF_FACE。
     *
     * @param ageMs 自上次采样起至今的毫秒, 截到 [0, MAX_AGE_MS]
     * @return [dx, dy], 长度 2; !primed 时为 [0,0]
     */
    public float[] shift(float ageMs) {
        if (!primed) return new float[]{0f, 0f};
        float age = Math.min(Math.max(ageMs, 0f), MAX_AGE_MS);
        float conf = confidence(age);
        // Example: vx = 0.5 px/ms at age 165 ms gives conf = 1 - (85/170)*0.62 = 0.69, so ox ≈
        // 56.9 px. Beyond 250 ms conf stays at 0.38, but the shift keeps growing with age up to
        // 400 ms.
        float ox = vx * age * conf;
        float oy = vy * age * conf;

        float cap = faceW * MAX_SHIFT_OF_FACE;
        float len = (float) Math.sqrt(ox * ox + oy * oy);
        // Scales the vector and keeps its direction. With faceW 200 the length is capped at 100
        // px.
        if (len > cap && len > 1e-4f) {
            float s = cap / len;
            ox *= s;
            oy *= s;
        }
        return new float[]{ox, oy};
    }

    /** 脸心运动速度 (脸宽/秒)；未 primed 时返回 0。 */
    public float speed() {
        if (!primed) return 0f;
        float denseSpeed = (float) Math.sqrt(vx * vx + vy * vy);
        // Example: 0.3 px/ms with faceW 300 gives 0.3*1000/300 = 1.0 face width per second.
        return denseSpeed * 1000f / Math.max(faceW, 1f);
    }

    /** 当前残差速度 (脸宽/秒)；未 primed 时返回 0。 */
    public float residualSpeed() {
        return primed ? residual : 0f;
    }

    /**
     * reshape 衰减系数：低残差 1 →高残差 0，平滑过渡。
     */
    public float reshapeScale() {
        return backoff(SPEED_SOFT, SPEED_HARD);
    }

    /**
     * 妆容衰减系数 —— 阈值更低, 更早完全退让。
     */
    public float makeupScale() {
        return backoff(MAKEUP_SOFT, MAKEUP_HARD);
    }

    /** 1→0 的 smoothstep 退让, soft..hard 段平滑过渡。 */
    private float backoff(float soft, float hard) {
        float s = residualSpeed();
        if (s <= soft) return 1f;
        if (s >= hard) return 0f;
        float t = (s - soft) / (hard - soft);
        // Smoothstep 3t²-2t³. At t = 0.5 the factor is 0.5; for reshape that is a residual of
        // 0.775.
        return 1f - t * t * (3f - 2f * t);
    }

    /** 陈旧度 → 置信度：≤FULL_MS 满置信，≥DECAY_MS 为 MIN_CONFIDENCE，之间线性衰减。 */
    private static float confidence(float age) {
        if (age <= FULL_MS) return 1f;
        if (age >= DECAY_MS) return MIN_CONFIDENCE;
        // 0.62 = 1 - MIN_CONFIDENCE, so the line meets 0.38 exactly at DECAY_MS.
        return 1f - ((age - FULL_MS) / (DECAY_MS - FULL_MS)) * 0.62f;
    }
}
