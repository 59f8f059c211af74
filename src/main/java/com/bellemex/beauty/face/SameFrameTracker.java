/*
 * Turns one RGBA frame into face landmarks on the calling thread, keeping a rotated square region
 * of interest between calls. With no region held, detect runs the detector on a letterboxed
 * 128×128 copy, keeps the single best-scoring anchor, and sets the region's centre, size and roll
 * from its box and two eye keypoints. landmarks then crops that region to 192×192, runs the mesh
 * model and maps its 468 points back to frame pixels; roiFromLandmarks turns them into the next
 * region, and withIris appends ten derived eye points. Buffers, scratch arrays and region fields
 * are reused per call, so calls on one instance must not overlap.
 */
package com.bellemex.beauty.face;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

/**
 * 同帧人脸追踪：检测与关键点都在调用线程的同一帧里完成。
 *
 * 流程：没有追踪 → BlazeFace 全量检测，得到 ROI
 *      有 ROI → 裁人脸 → Face Mesh 出 468 点，再合成 10 个 iris 点
 *      mesh 丢失 → 重置，下一帧重新全量检测
 */
public final class SameFrameTracker {

    private static final int DET = 128;   // BlazeFace 输入边长
    private static final int LMK = 192;   // Face Mesh 输入边长
    private static final int N_PTS = 468;

    private final Interpreter detector;
    private final Interpreter landmarker;
    private final float[] anchors; // 896 * 2 (cx, cy) in [0,1]

    // 预分配缓冲（避免每帧 GC）
    private final ByteBuffer detInput, detBoxes, detScores;
    private final ByteBuffer lmkInput, lmkPts, lmkScore;
    private final int lmkPtsIndex; // Face Mesh 两个输出里，点集那个是哪个下标

    /**
     * True only after a mesh has been accepted; while false, the next track call runs detection
     * and roiFromLandmarks assigns the region instead of smoothing toward it.
     */
    private boolean tracking;
    /**
     * Region in frame pixels: centre, side of the square crop, and roll in radians from the first
     * eye point to the second.
     */
    private float roiCx, roiCy, roiSize, roiRoll;

    public float lastDetMs, lastLmkMs;     // 最近一次检测 / 关键点耗时（ms）
    public boolean lastWasDetect;           // 最近一帧是否跑了全量人脸检测

    /**
     * Loads both models from assets; an IOException from either file propagates and no tracker is
     * built.
     */
    public static SameFrameTracker create(Context ctx) throws IOException {
        ByteBuffer det = readAsset(ctx, "face_detection_short_range.tflite");
        ByteBuffer lmk = readAsset(ctx, "face_landmark.tflite");
        return new SameFrameTracker(det, lmk);
    }

    private static ByteBuffer readAsset(Context ctx, String name) throws IOException {
        try (InputStream is = ctx.getAssets().open(name)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            byte[] bytes = bos.toByteArray();
            // The model buffer is direct and in native order, which is the form the TensorFlow
            // Lite Interpreter accepts.
            ByteBuffer bb = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
            bb.put(bytes);
            bb.rewind();
            return bb;
        }
    }

    public SameFrameTracker(ByteBuffer detModel, ByteBuffer lmkModel) {
        Interpreter.Options opts = new Interpreter.Options();
        // Both interpreters use the same options, so each runs on four CPU threads.
        opts.setNumThreads(4);
        detector = new Interpreter(detModel, opts);
        landmarker = new Interpreter(lmkModel, opts);
        anchors = buildAnchors();

        detInput = direct(DET * DET * 3 * 4);
        // 896 anchors × 16 floats × 4 bytes; detScores holds one float per anchor.
        detBoxes = direct(896 * 16 * 4);
        detScores = direct(896 * 1 * 4);
        lmkInput = direct(LMK * LMK * 3 * 4);
        // 两个 Face Mesh 输出：分数 和 1404 元素的点集 —— 按元素数区分
        org.tensorflow.lite.Tensor o0 = landmarker.getOutputTensor(0);
        // If output 0 holds at least 1404 values (468 points × 3) it is the point set, otherwise
        // output 1 is; landmarks binds the score buffer to the other index.
        lmkPtsIndex = elements(o0.shape()) >= 1404 ? 0 : 1;
        lmkPts = direct(1404 * 4);
        lmkScore = direct(4);
    }

    private static ByteBuffer direct(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    private static int elements(int[] shape) {
        int n = 1;
        for (int v : shape) n *= v;
        return n;
    }

    /** 重置追踪，下一帧会重新全量检测 */
    public void reset() { tracking = false; roiSize = 0; }

    /**
     * 处理一帧。
     * @param rgba 当前帧 RGBA8888（w*h*4，行主序）
     * @return 478 个关键点平铺 [x0,y0,x1,y1,...]（468 mesh 点 + 每只眼 5 个合成 iris 点，帧像素坐标），没人脸返回 null
     */
    public float[] track(byte[] rgba, int w, int h) {
        // Detection only fills the region fields and leaves tracking false, so the first accepted
        // mesh is copied into the region rather than blended.
        if (!tracking) {
            // 没有追踪中的 ROI → 全量人脸检测
            long t0 = System.nanoTime();
            boolean found = detect(rgba, w, h);
            lastDetMs = (System.nanoTime() - t0) / 1e6f;
            lastWasDetect = true;
            // On a miss lastLmkMs still holds the previous call's value.
            if (!found) return null; // 没脸
        } else {
            lastWasDetect = false;
        }
        // 追踪：用 ROI 裁脸 → Face Mesh
        long t1 = System.nanoTime();
        float[] pts = landmarks(rgba, w, h);
        lastLmkMs = (System.nanoTime() - t1) / 1e6f;
        // A rejected mesh clears the region, so the following call detects again.
        if (pts == null) { reset(); return null; } // mesh 认为不是脸 → 下帧重检
        // 用 mesh 点更新 ROI（下一帧复用）
        roiFromLandmarks(pts);
        tracking = true;
        return withIris(pts);
    }

    /**
     * 在 468 个 mesh 点后面补 10 个合成 iris 点（每只眼 center + 4 个边界点），
     * 左眼从索引 468 起，右眼从索引 473 起。
     */
    private static float[] withIris(float[] src) {
        // 478 points × 2 coordinates.
        final int N_FULL = 956;
        float[] out = new float[N_FULL];
        System.arraycopy(src, 0, out, 0, src.length);
        // Each call only reads mesh slots below 468 and writes its own five slots: the left eye
        // fills 468–472, the right eye 473–477.
        synthIris(out, 468, 33, 133, 159, 145); // 外/内眼角 + 上/下眼睑
        synthIris(out, 473, 263, 362, 386, 374);
        return out;
    }

    /**
     * 在 out[] 里写 5 个点（center + 4 边界），索引从 centerIdx 起。
     * center = 两个眼角和上下眼睑 4 点的均值，半径 = 眼角距 / 5。
     */
    private static void synthIris(float[] out, int centerIdx,
                                  int iOut, int iIn, int iTop, int iBot) {
        // Example: corners at x 100 and 140 and both lids at x 120 give cx 120; a corner distance
        // of 40 gives radius 8, so the first boundary point sits at x 128.
        float cx = (out[iOut * 2] + out[iIn * 2] + out[iTop * 2] + out[iBot * 2]) / 4f;
        float cy = (out[iOut * 2 + 1] + out[iIn * 2 + 1] + out[iTop * 2 + 1] + out[iBot * 2 + 1]) / 4f;
        float dx = out[iIn * 2] - out[iOut * 2];
        float dy = out[iIn * 2 + 1] - out[iOut * 2 + 1];
        float rad = (float) Math.hypot(dx, dy) / 5f;
        // 5 个点：center + (R, 0) (0, R) (-R, 0) (0, -R)。
        out[centerIdx * 2] = cx;
        out[centerIdx * 2 + 1] = cy;
        // In frame pixels y grows downward, so the order is right, down, left, up.
        float[][] off = new float[][]{{rad, 0}, {0, rad}, {-rad, 0}, {0, -rad}};
        for (int i = 0; i < 4; i++) {
            int idx = centerIdx + 1 + i;
            out[idx * 2] = cx + off[i][0];
            out[idx * 2 + 1] = cy + off[i][1];
        }
    }

    /** BlazeFace SSD anchors: 512(16x16x2) + 384(8x8x6) = 896, (cx, cy) in [0,1] */
    private static float[] buildAnchors() {
        // Each anchor repeats its cell centre: two per cell on a 16×16 grid, then six per cell on
        // an 8×8 grid. Anchor i lines up with row i of the detector outputs; e.g. anchor 0 is
        // (0.03125, 0.03125) and anchor 512 is (0.0625, 0.0625).
        float[] a = new float[896 * 2];
        int k = 0;
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                for (int r = 0; r < 2; r++) {
                    a[k++] = (x + 0.5f) / 16f;
                    a[k++] = (y + 0.5f) / 16f;
                }
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 8; x++)
                for (int r = 0; r < 6; r++) {
                    a[k++] = (x + 0.5f) / 8f;
                    a[k++] = (y + 0.5f) / 8f;
                }
        return a;
    }

    private boolean detect(byte[] rgba, int w, int h) {
        // 源帧 → 128x128 输入，保持长宽比加黑边
        float scale = Math.min(DET / (float) w, DET / (float) h);
        float padX = (DET - w * scale) / 2f;
        float padY = (DET - h * scale) / 2f;
        detInput.rewind();
        // The coefficients invert the letterbox, source = (dst − pad) / scale. Bytes map to [−1,
        // 1], and pad pixels get −1, the value a zero byte would get.
        fillAffine(rgba, w, h, detInput, DET,
                /*src = a * dst + off*/
                1f / scale, 0, -padX / scale,
                0, 1f / scale, -padY / scale,
                2f / 255f, -1f); // [-1,1]
        detInput.rewind();

        detBoxes.rewind();
        detScores.rewind();
        // BlazeFace SSD 两个 output：boxes(896x16) 和 scores(896x1)，顺序不定 → 按元素数区分。
        Object[] inputs = new Object[]{detInput};
        Map<Integer, Object> outputs = new HashMap<>();
        // The output with more elements (896×16) receives the boxes.
        if (elements(detector.getOutputTensor(0).shape()) > elements(detector.getOutputTensor(1).shape())) {
            outputs.put(0, detBoxes);
            outputs.put(1, detScores);
        } else {
            outputs.put(0, detScores);
            outputs.put(1, detBoxes);
        }
        detector.runForMultipleInputsOutputs(inputs, outputs);
        detScores.rewind();
        detBoxes.rewind();

        // 找最高分 anchor，分数 sigmoid 阈值 0.5
        float bestRaw = 0.5f; // sigmoid 0.5 对应 raw = 0
        int bi = -1;
        for (int i = 0; i < 896; i++) {
            float raw = detScores.getFloat(i * 4);
            if (raw < 0) continue; // sigmoid < 0.5，快速拒绝
            float s = (float) (1.0 / (Math.exp(-Math.min(raw, 100f)) + 1.0));
            if (s > bestRaw) {
                bestRaw = s;
                bi = i;
            }
        }
        // No anchor passed, so the region fields are left as they were.
        if (bi < 0) return false;

        // Byte offset of anchor bi's row: 16 floats of 4 bytes each.
        int o = bi * 16 * 4; // 每个 anchor 16 个 float
        // raw box: cx, cy, w, h + 6 keypoints 各 2
        float cx = detBoxes.getFloat(o) / DET + anchors[bi * 2];
        float cy = detBoxes.getFloat(o + 4) / DET + anchors[bi * 2 + 1];
        float bw = detBoxes.getFloat(o + 8) / DET;
        float bh = detBoxes.getFloat(o + 12) / DET;
        // keypoint 0 和 keypoint 1 两只眼，用来算 roll
        float rx = detBoxes.getFloat(o + 16) / DET + anchors[bi * 2];
        float ry = detBoxes.getFloat(o + 20) / DET + anchors[bi * 2 + 1];
        float lx = detBoxes.getFloat(o + 24) / DET + anchors[bi * 2];
        float ly = detBoxes.getFloat(o + 28) / DET + anchors[bi * 2 + 1];

        // 128 → 源帧像素坐标
        float size = Math.max(bw, bh) * DET / scale;
        roiCx = (cx * DET - padX) / scale;
        roiCy = (cy * DET - padY) / scale;
        roiSize = size * 1.5f; // ROI 外扩 1.5 倍
        // The letterbox scale is uniform, so the angle measured in normalized input space equals
        // the angle in the frame.
        roiRoll = (float) Math.atan2(ly - ry, lx - rx);
        return true;
    }

    /** ROI 裁脸 → Face Mesh → 468 点帧像素坐标；不像脸返回 null */
    private float[] landmarks(byte[] rgba, int w, int h) {
        // Rejects a cleared region (reset sets size 0) or one too small to crop.
        if (roiSize <= 4) return null;
        float cosA = (float) Math.cos(roiRoll);
        float sinA = (float) Math.sin(roiRoll);
        // LMK 输入坐标 → 帧像素：[a c; b d]*[x,y] + [tx,ty]
        float s = roiSize / LMK;
        float a = cosA * s, c = -sinA * s;
        float b = sinA * s, d = cosA * s;
        // Chosen so the crop centre (96, 96) lands on roiCx, roiCy; e.g. roll 0 and roiSize 384
        // give s 2 and tx = roiCx − 192.
        float tx = roiCx - (a * LMK / 2 + c * LMK / 2);
        float ty = roiCy - (b * LMK / 2 + d * LMK / 2);
        lmkInput.rewind();
        // Input is scaled to [0, 1], and crop pixels outside the frame become 0.
        fillAffine(rgba, w, h, lmkInput, LMK, a, c, tx, b, d, ty, 1f / 255f, 0f);
        lmkInput.rewind();

        lmkPts.rewind();
        lmkScore.rewind();
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(lmkPtsIndex, lmkPts);
        outputs.put(1 - lmkPtsIndex, lmkScore);
        landmarker.runForMultipleInputsOutputs(new Object[]{lmkInput}, outputs);
        lmkScore.rewind();
        // Face Mesh 输出的是 logit，阈值为 logit ≥ 0（sigmoid(0) = 0.5）。
        if (lmkScore.getFloat(0) < 0) return null;

        lmkPts.rewind();
        float[] out = new float[N_PTS * 2];
        for (int i = 0; i < N_PTS; i++) {
            // Each point is three floats (12 bytes): x at i*12 and y at i*12+4, with z unused.
            // Both are mapped back through the same affine that built the crop.
            float mx = lmkPts.getFloat(i * 12);       // x (输入像素坐标 0..LMK)
            float my = lmkPts.getFloat((i * 3 + 1) * 4); // y
            out[i * 2] = a * mx + c * my + tx;
            out[i * 2 + 1] = b * mx + d * my + ty;
        }
        return out;
    }

    /** 本轮 mesh 点 → 下一帧 ROI（包围盒中心，边长外扩 1.5 倍） */
    private void roiFromLandmarks(float[] p) {
        // Axis-aligned bounding box over every mesh point in frame pixels.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < p.length; i += 2) {
            minX = Math.min(minX, p[i]);
            maxX = Math.max(maxX, p[i]);
            minY = Math.min(minY, p[i + 1]);
            maxY = Math.max(maxY, p[i + 1]);
        }
        float tCx = (minX + maxX) / 2, tCy = (minY + maxY) / 2;
        // Example: a box 200 wide and 260 tall gives a side of 390.
        float tSize = Math.max(maxX - minX, maxY - minY) * 1.5f;
        // roll：mesh 33 → mesh 263
        float tRoll = (float) Math.atan2(p[527] - p[67], p[526] - p[66]);
        if (!tracking) { // 首次锁定直接赋值，不从 0 度缓动过来
            roiCx = tCx; roiCy = tCy; roiSize = tSize; roiRoll = tRoll;
            return;
        }
        // 指数平滑压 jitter，roll做最短角差
        roiCx += (tCx - roiCx) * 0.5f;
        roiCy += (tCy - roiCy) * 0.5f;
        roiSize += (tSize - roiSize) * 0.3f;
        float dr = tRoll - roiRoll;
        while (dr > Math.PI) dr -= 2 * Math.PI;
        while (dr < -Math.PI) dr += 2 * Math.PI;
        roiRoll += dr * 0.3f;
    }

    /**
     * Reused by both crops and grown only when too small: 49152 floats for 128² RGB, then 110592
     * after the first 192² crop.
     */
    private float[] affScratch;

    /**
     * 最近邻仿射重采样到 dst = [outN x outN x RGB] float：
     * 输出 (x, y) 取源像素 (a*x + c*y + tx, b*x + d*y + ty)，值 = byte*scale + fill；越界填 fill。
     * 内层循环用 16 位小数定点数累加坐标。
     */
    private void fillAffine(byte[] rgba, int fw, int fh, ByteBuffer dst, int outN,
                            float a, float c, float tx, float b, float d, float ty,
                            float scale, float fill) {
        float[] rgb = affScratch;
        int outN3 = outN * outN * 3;
        if (rgb == null || rgb.length < outN3) {
            rgb = new float[outN3];
            affScratch = rgb;
        }
        // 定点参数（16 位小数）
        final int FP = 16;
        // Per-column source step in 16.16 fixed point; truncation costs at most 1/65536 px per
        // step, under 0.003 px across 192 columns.
        int dColX = (int) (a * (1 << FP)); // dCol: sx 沿 x 递增
        int dColY = (int) (b * (1 << FP));

        int idx = 0;
        for (int y = 0; y < outN; y++) {
            // Each row start is recomputed in float, so column-step error does not carry from row
            // to row.
            int baseSx = (int) ((y * c + tx) * (1 << FP));
            int baseSy = (int) ((y * d + ty) * (1 << FP));
            int sx = baseSx, sy = baseSy; // x=0 起点
            for (int x = 0; x < outN; x++) {
                // Adding one half before the arithmetic shift rounds to nearest, also for
                // negatives: 2.5 → 3 and −0.4 → 0.
                int ix = (sx + (1 << (FP - 1))) >> FP; // 四舍五入定点 → 整型 sx
                int iy = (sy + (1 << (FP - 1))) >> FP;
                if (ix < 0 || ix >= fw || iy < 0 || iy >= fh) {
                    rgb[idx] = fill;
                    rgb[idx + 1] = fill;
                    rgb[idx + 2] = fill;
                } else {
                    // The fourth (alpha) byte of each pixel is skipped.
                    int o = (iy * fw + ix) * 4; // RGBA8888 字节索引
                    rgb[idx] = (rgba[o] & 0xFF) * scale + fill;
                    rgb[idx + 1] = (rgba[o + 1] & 0xFF) * scale + fill;
                    rgb[idx + 2] = (rgba[o + 2] & 0xFF) * scale + fill;
                }
                idx += 3;
                sx += dColX;
                sy += dColY;
            }
        }
        // 批量 put
        dst.asFloatBuffer().put(rgb, 0, outN3);
    }

    /**
     * Closes both interpreters; track must not be called afterwards.
     */
    public void release() {
        detector.close();
        landmarker.close();
    }
}
