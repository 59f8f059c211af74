/*
 * Bundles one analysis result: faces in quarter-resolution mask coordinates, plus an RGBA skin
 * mask and region map of width×height pixels, with ids and capture time. Each construction takes a
 * fresh mapsFrame from a shared atomic counter. As a result, a geometry-only result and a full
 * result for the same submitted frame share frame but differ in mapsFrame.
 */
package com.bellemex.beauty.face;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一次人脸分析的结果：掩码空间中的人脸、RGBA 皮肤掩码与 RGBA 区域图。
 * 由分析线程产出，以 volatile 发布供其他线程读取。
 */
public final class FaceData {

    /** RGBA 掩码，行优先，每像素 4 字节。 */
    public final byte[] mask;
    /** RGBA 区域图，行优先，每像素 4 字节。 */
    public final byte[] regions;
    public final int width;
    public final int height;
    /** 提交序号。 */
    public final long frame;
    /** 输入帧的捕获时刻（System.nanoTime 域）。 */
    public final long capturedAtNanos;
    /** 每构造一个实例即递增的全局序号。 */
    public final long mapsFrame;
    /** 掩码生成时的尺度字段；仅含几何的占位结果为 null。 */
    public final MaskBuilder.Fields fields;
    /** 1/4 掩码空间坐标中的人脸。 */
    public final List<Face> faces;

    /** 从捕获至今的毫秒数。 */
    public long ageMs() {
        // Only meaningful when capturedAtNanos came from the same System.nanoTime clock.
        return (System.nanoTime() - capturedAtNanos) / 1_000_000L;
    }

    private static final AtomicLong MAPS_SEQ = new AtomicLong();

    /** 无尺度字段的构造器。 */
    public FaceData(List<Face> faces, byte[] mask, byte[] regions,
            int width, int height, long frame, long capturedAtNanos) {
        this(faces, mask, regions, width, height, frame, capturedAtNanos, null);
    }

    public FaceData(List<Face> faces, byte[] mask, byte[] regions,
            int width, int height, long frame, long capturedAtNanos, MaskBuilder.Fields fields) {
        this.capturedAtNanos = capturedAtNanos;
        this.mapsFrame = MAPS_SEQ.incrementAndGet();
        // The list is wrapped, not copied. Readers cannot modify it, but changes made through the
        // caller's original list would show through.
        this.faces = Collections.unmodifiableList(faces);
        this.mask = mask;
        this.regions = regions;
        this.width = width;
        this.height = height;
        this.frame = frame;
        this.fields = fields;
    }

    public boolean hasFace() {
        return !faces.isEmpty();
    }
}
