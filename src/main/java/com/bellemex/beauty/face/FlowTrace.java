/*
 * Records camera frames to disk for offline checking of flow tracking, as raw RGBA files plus a
 * `trace.jsonl` file with one JSON line per frame. `start` empties the target directory, opens the
 * trace writer and arms recording. `record` is called once per frame: it writes a numbered `.rgba`
 * file and a line with the frame's face points (from `FaceData`) and the latest eye values from
 * `setEyes`. Reaching the frame limit or any write error closes the session, and `stop` closes it
 * on demand. All state is static: `dir` is the on/off flag and is read without the lock, while
 * every write happens under the class lock.
 */
package com.bellemex.beauty.face;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * <b>测试用</b>:把相机流的原始帧连同每帧的人脸关键点录下来,供离线验证光流跟踪。
 *
 * <p>落盘内容(每次录一份 session):
 * <ul>
 *   <li>{@code NNNNN.rgba} —— 原始 RGBA_8888,不压缩;</li>
 *   <li>{@code trace.jsonl} —— 一行一帧,{@code i / t / w / h},有人脸时再加
 *       {@code frame / faceT / faceW / faceH / pts},有眼睛坐标时再加 {@code eye / eyeW / eyeH}。</li>
 * </ul>
 *
 * <p>录满上限帧数后自动停止。
 */
public final class FlowTrace {

    private static final String TAG = "FlowTrace";

    // 非 null = 正在录;同时充当 record() 的快速门。
    private static volatile File dir;
    /**
     * Open only between a successful `start` and `closeLocked`, and touched only while holding the
     * class lock.
     */
    private static BufferedWriter meta;
    /**
     * Count of frames written this session, also used as the next image file number.
     */
    private static int written;
    /**
     * Never below 1, because `start` clamps it.
     */
    private static volatile int limit;

    // 左右眼坐标 + 对应尺寸,由 setEyes 单独喂,每帧随 trace 一起写出。
    private static volatile float eyeLx = Float.NaN;
    /**
     * A NaN `eyeLx` means no eye data yet; `record` checks only `eyeLx` and `eyeW`, so these other
     * fields are not tested.
     */
    private static volatile float eyeLy, eyeRx, eyeRy;
    private static volatile int eyeW, eyeH;

    private FlowTrace() {
    }

    /** 喂/换眼睛坐标及其尺寸。 */
    public static void setEyes(float lx, float ly, float rx, float ry, int w, int h) {
        // Values stay in effect across frames and sessions until replaced, and a `w` of zero or
        // less keeps the eye fields out of the trace.
        eyeLx = lx; eyeLy = ly; eyeRx = rx; eyeRy = ry; eyeW = w; eyeH = h;
    }

    /**
     * 开始一次录制:清空 {@code dir} 并写入新 session,最多 {@code maxFrames} 帧。
     */
    public static synchronized void start(File dir, int maxFrames) {
        // Closes and flushes any previous writer before its directory is deleted below.
        stop(); // 万一上一份没关
        try {
            // Removes the directory itself along with its contents, and `mkdirs` then recreates it
            // empty.
            deleteRecursively(dir);
            dir.mkdirs();
            meta = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(dir, "trace.jsonl")), "UTF-8"));
            written = 0;
            limit = Math.max(1, maxFrames);
            // Set last, after the writer and counters are ready, so a caller that sees a non-null
            // `dir` finds a usable session.
            FlowTrace.dir = dir;
            Log.i(TAG, "开始录光流轨迹 → " + dir + "(上限 " + limit + " 帧)");
        } catch (Throwable t) {
            Log.w(TAG, "录不了", t);
            // After a failure `record` stays a no-op.
            FlowTrace.dir = null;
        }
    }

    /** 是否正在录。 */
    public static boolean isRecording() {
        return dir != null;
    }

    /** 已录帧数。 */
    public static int frames() {
        return written;
    }

    /** 若正在录且未满,落一帧。{@code rgba} 最多写 {@code w*h*4} 字节。 */
    static void record(byte[] rgba, int w, int h, long texTimestampNs, FaceData d) {
        // Reading the volatile once without locking lets idle frames return cheaply, and the check
        // is repeated under the lock because a stop or auto-stop may happen in between.
        File dir = FlowTrace.dir;       // 快速门,未录时在这就返回
        if (dir == null) {
            return;
        }
        synchronized (FlowTrace.class) {
            if (FlowTrace.dir == null || written >= limit) {
                return;
            }
            try {
                // For example, `written` = 7 gives `00007.rgba`.
                String name = String.format(Locale.US, "%05d.rgba", written);
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    // At 640×480 this writes at most 1,228,800 bytes, or fewer if the array is
                    // shorter.
                    out.write(rgba, 0, Math.min(rgba.length, w * h * 4));
                }
                StringBuilder line = new StringBuilder(256);
                line.append("{\"i\":").append(written)
                        .append(",\"t\":").append(texTimestampNs)
                        .append(",\"w\":").append(w).append(",\"h\":").append(h);
                if (d != null && d.hasFace()) {
                    // Only the first face's points go into the trace.
                    float[] pts = d.faces.get(0).pts;
                    line.append(",\"frame\":").append(d.frame)
                            .append(",\"faceT\":").append(d.capturedAtNanos)
                            .append(",\"faceW\":").append(d.width)
                            .append(",\"faceH\":").append(d.height)
                            .append(",\"pts\":[");
                    for (int i = 0; i < pts.length; i++) {
                        if (i > 0) {
                            line.append(',');
                        }
                        // `Locale.US` keeps the decimal separator a dot whatever the device locale
                        // is.
                        line.append(String.format(Locale.US, "%.2f", pts[i]));
                    }
                    line.append(']');
                }
                // A local copy makes the NaN test and the printed value agree.
                float lx = eyeLx;
                if (!Float.isNaN(lx) && eyeW > 0) {
                    line.append(String.format(Locale.US,
                            ",\"eye\":[%.2f,%.2f,%.2f,%.2f],\"eyeW\":%d,\"eyeH\":%d",
                            lx, eyeLy, eyeRx, eyeRy, eyeW, eyeH));
                }
                line.append("}\n");
                meta.write(line.toString());
                // Advanced only after both the image and its line are written.
                written++;
                if (written >= limit) {
                    Log.i(TAG, "录满 " + written + " 帧,自动停");
                    // Closing here flushes the trace, and later calls exit at the `dir` check.
                    closeLocked();
                }
            } catch (Throwable t) {
                Log.w(TAG, "写失败,已停止", t);
                // A failure ends the session, and an image written before the failure may remain
                // without a trace line.
                closeLocked();
            }
        }
    }

    /** 收尾:flush + 关闭。 */
    public static synchronized void stop() {
        closeLocked();
    }

    /**
     * Callers hold the class lock. Clearing `dir` first shuts the fast gate before the writer is
     * released, and close errors are ignored.
     */
    private static void closeLocked() {
        dir = null;
        BufferedWriter m = meta;
        meta = null;
        if (m != null) {
            try {
                m.flush();
                m.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Depth-first: children go before their directory, and a plain file is simply deleted. Delete
     * results are not checked.
     */
    private static void deleteRecursively(File f) {
        // 清掉上次录在同一目录下的内容。
        if (f == null || !f.exists()) {
            return;
        }
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteRecursively(k);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
