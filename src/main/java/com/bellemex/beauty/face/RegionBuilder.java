/*
 * Rasterizes four soft per-pixel masks from face landmark polygons and packs them as RGBA8 bytes.
 * buildGeometry computes the under-eye and nasolabial planes, which depend only on landmarks, so a
 * caller can compute them once and pass the Geometry to the five-argument build. That build adds
 * teeth (pixel colour inside a shrunken lip hull) and sclera (eye hull minus iris discs). Each
 * mask fills polygons at value 1 into a float plane and then blurs it, with radii for under-eye,
 * nasolabial and the teeth seed scaled from eye or lip sizes averaged over all faces.
 * toByteChannel then quantizes every plane to 0..255.
 */
package com.bellemex.beauty.face;

import java.util.Iterator;
import java.util.List;

/**
 * Builds 4 soft region masks, packed as RGBA8 where
 * <ul>
 *   <li>R = under-eye mask</li>
 *   <li>G = nasolabial folds mask</li>
 *   <li>B = teeth mask</li>
 *   <li>A = sclera mask</li>
 * </ul>
 * Every mask is built from polygons derived from known landmark sub-sets and
 * blurred slightly to soften transitions.
 */
public final class RegionBuilder {

    /** Immutable geometry mask planes (floats). */
    public static final class Geometry {
        /**
         * One float per pixel, using the same pixel index i as rgba, so build can repack it
         * without recomputing the polygons.
         */
        final float[] underEye;    // length width*height
        final float[] nasolabial;  // length width*height
        /**
         * Only R and G are written here; B and A stay zero. The five-argument build does not read
         * this array and allocates its own.
         */
        public final byte[]  rgba;         // RGBA8, width*height*4

        private Geometry(float[] underEye, float[] nasolabial, byte[] rgba) {
            this.underEye = underEye;
            this.nasolabial = nasolabial;
            this.rgba = rgba;
        }
    }

    /**
     * Build the geometry planes: under-eye + nasolabial (these depend only on
     * the face geometry) plus an RGBA8 buffer with only R and G filled.
     */
    public static Geometry buildGeometry(int width, int height, List<Face> faces) {
        int n = width * height;
        byte[] out = new byte[n * 4];
        // With no faces, every plane is zero, which matches what build returns for an empty list.
        if (faces.isEmpty()) {
            return new Geometry(new float[n], new float[n], out);
        }

        // These are averages over all faces, so one blur radius applies to every face in the
        // frame.
        float eyeH = eyeHeight(faces);
        float bandW = bandWidth(faces);

        float[] underEye = underEye(width, height, faces, eyeH);
        float[] nasolabial = nasolabial(width, height, faces, bandW);

        // B and A are left at the zero the new array starts with.
        for (int i = 0; i < n; i++) {
            out[i * 4]     = toByteChannel(underEye[i]);
            out[i * 4 + 1] = toByteChannel(nasolabial[i]);
        }
        return new Geometry(underEye, nasolabial, out);
    }

    /**
     * Pack the RGBA8 mask buffer (width * height * 4 bytes).
     *
     * @param rgb    source RGB data (3 floats per pixel) for teeth detection
     * @param width  mask width
     * @param height mask height
     * @param faces  all currently tracked faces; empty returns an all-zero buffer
     * @return RGBA8 buffer, 4 bytes per pixel
     */
    public static byte[] build(float[] rgb, int width, int height, List<Face> faces) {
        // This path recomputes the geometry on every call.
        return build(rgb, width, height, faces, buildGeometry(width, height, faces));
    }

    /**
     * Pack the RGBA8 mask buffer, reusing precomputed under-eye and nasolabial
     * planes from {@link #buildGeometry}; teeth and sclera are computed here.
     */
    public static byte[] build(float[] rgb, int width, int height, List<Face> faces,
                               Geometry geometry) {
        int n = width * height;
        byte[] out = new byte[n * 4];
        // The early return comes before geometry is read, so its contents do not matter when the
        // list is empty.
        if (faces.isEmpty()) return out;

        float eyeW = eyeScale(faces);

        // The geometry must come from the same width and height; shorter planes throw
        // ArrayIndexOutOfBoundsException in the loop below.
        float[] underEye   = geometry.underEye;
        float[] nasolabial = geometry.nasolabial;
        float[] teeth      = teeth(rgb, width, height, faces, eyeW);
        float[] sclera     = sclera(width, height, faces);

        for (int i = 0; i < n; i++) {
            out[i * 4]     = toByteChannel(underEye[i]);
            out[i * 4 + 1] = toByteChannel(nasolabial[i]);
            out[i * 4 + 2] = toByteChannel(teeth[i]);
            out[i * 4 + 3] = toByteChannel(sclera[i]);
        }
        return out;
    }

    /**
     * Clamps to 0..1, scales and rounds. For example 0.5 gives 127.5, which rounds to 128; the
     * byte cast stores this as -128, which reads back as 128 when treated as unsigned.
     */
    private static byte toByteChannel(float v) {
        return (byte) Math.round(Raster.clamp01(v) * 255f);
    }

    // -- Mask: under-eye ----------------------------------------------------

    static float[] underEye(int width, int height, List<Face> faces, float eyeH) {
        float[] out = new float[width * height];
        for (Face face : faces) {
            // Both eyes of every face accumulate into the same plane at value 1.
            int[][] eyes = new int[][]{Landmarks.LEFT_EYE, Landmarks.RIGHT_EYE};
            for (int[] indices : eyes) {
                float[] eye = face.subset(indices);
                // Fewer than three points (six floats) cannot enclose an area.
                if (eye.length < 6) continue;
                float[] center = Face.center(eye);
                float[] bounds = Face.extent(eye);
                // bounds[3] - bounds[1] is the vertical extent, floored at 2 pixels so that a
                // nearly closed eye still shifts the band.
                float eh = Math.max(2f, bounds[3] - bounds[1]);

                // Scale each eye vertex 1.55x about the eye center and drop it
                // by 1.05 * eye height to cover the under-eye band.
                float[] shifted = new float[eye.length];
                for (int i = 0; i < eye.length / 2; i++) {
                    float ex = eye[i * 2];
                    float ey = eye[i * 2 + 1];
                    shifted[i * 2]     = center[0] + (ex - center[0]) * 1.55f;
                    // Example: a vertex 10 above the centre with eh = 8 lands at centre - 15.5 +
                    // 8.4, which is 7.1 above the centre.
                    shifted[i * 2 + 1] = center[1] + (ey - center[1]) * 1.55f + eh * 1.05f;
                }
                float[] hull = Raster.convexHull(shifted);
                Raster.fillPolygon(out, width, height, hull, 1f);
            }
        }
        // Half the averaged left-eye height, at least 1. For example, eyeH = 6 gives a radius of
        // 3.
        Raster.blurLocal(out, width, height, Math.max(1f, eyeH * 0.5f));
        return out;
    }

    // -- Mask: nasolabial folds band ---------------------------------------

    static float[] nasolabial(int width, int height, List<Face> faces, float bandW) {
        float[] out = new float[width * height];
        for (Face face : faces) {
            float[] lips = face.subset(Landmarks.LIPS_OUTER);
            if (lips.length < 6) continue;
            float[] center = Face.center(lips);
            float[] bounds = Face.extent(lips);
            float lipW = Math.max(4f, bounds[2] - bounds[0]);
            float lipH = Math.max(2f, bounds[3] - bounds[1]);
            // The per-face band is 11% of lip width, at least 2. For lipW = 40 that is 4.4.
            float band = Math.max(2f, lipW * 0.11f);

            for (int side = 0; side < 2; side++) {
                // -1 places the ribbon on the low-x side of the lips, +1 on the high-x side.
                int signSign = (side == 0) ? -1 : 1;
                float cornerX = (side == 0) ? bounds[0] : bounds[2];
                float cornerY = cornerYOf(lips, side == 0);

                // Example: centre x = 100, lipW = 40, low-x side gives alaX = 87.2. With bounds[0]
                // = 80, mouthX = 78.
                float alaX = center[0] + signSign * lipW * 0.32f;
                // The ala end sits 0.85 lip heights past the lips' minimum y, away from the mouth.
                float alaY = bounds[1] - lipH * 0.85f;
                float mouthX = cornerX + signSign * lipW * 0.05f;
                float mouthY = cornerY + lipH * 0.30f;

                float dx = mouthX - alaX;
                float dy = mouthY - alaY;
                // The tiny offset prevents division by zero when both ends coincide.
                float length = (float) Math.hypot(dx, dy) + 1e-6f;
                // (nx, ny) is the ala-to-mouth direction turned 90 degrees and scaled to the band
                // length.
                float nx = -dy / length * band;
                float ny =  dx / length * band;

                // 4-corner ribbon polygon: upper end uses 0.5x of the band
                // normal, lower end 0.8x.
                float[] ribbon = new float[]{
                        alaX + nx * 0.5f,    alaY + ny * 0.5f,
                        alaX - nx * 0.5f,    alaY - ny * 0.5f,
                        mouthX - nx * 0.8f,  mouthY - ny * 0.8f,
                        mouthX + nx * 0.8f,  mouthY + ny * 0.8f,
                };
                Raster.fillPolygon(out, width, height, ribbon, 1f);
            }
        }
        // The blur uses the averaged bandW, not the per-face band.
        Raster.blurLocal(out, width, height, Math.max(1f, bandW * 0.6f));
        return out;
    }

    /**
     * Returns the y of the landmark with the smallest x (left) or largest x (right); on ties the
     * first point wins, and an empty array yields 0.
     */
    private static float cornerYOf(float[] lips, boolean left) {
        float best = left ? Float.MAX_VALUE : -Float.MAX_VALUE;
        float cornerY = 0f;
        for (int i = 0; i < lips.length / 2; i++) {
            float x = lips[i * 2];
            if (left ? x < best : x > best) {
                best = x;
                cornerY = lips[i * 2 + 1];
            }
        }
        return cornerY;
    }

    // -- Mask: teeth -------------------------------------------------------

    static float[] teeth(float[] rgb, int width, int height,
                                  List<Face> faces, float eyeW) {
        int n = width * height;
        float[] seed = new float[n];
        for (Face face : faces) {
            float[] lips = face.subset(Landmarks.LIPS_OUTER);
            if (lips.length < 6) continue;
            float[] center = Face.center(lips);
            float[] shrunk = new float[lips.length];
            for (int i = 0; i < lips.length / 2; i++) {
                // Pulls every outer-lip point 28% of the way toward the lip centre before hulling.
                shrunk[i * 2]     = center[0] + (lips[i * 2]     - center[0]) * 0.72f;
                shrunk[i * 2 + 1] = center[1] + (lips[i * 2 + 1] - center[1]) * 0.72f;
            }
            float[] hull = Raster.convexHull(shrunk);
            Raster.fillPolygon(seed, width, height, hull, 1f);
        }
        // Blurring makes the seed edges fractional; only pixels above 0.5 count toward seedCount.
        Raster.blurLocal(seed, width, height, Math.max(1f, eyeW * 0.25f));

        // Teeth = bright + unsaturated pixels inside the seed, judged against
        // brightness and saturation percentiles taken within the seed.
        float[] brightness = new float[n];
        float[] saturation = new float[n];
        int seedCount = 0;
        for (int i = 0; i < n; i++) {
            float r = rgb[i * 3];
            float g = rgb[i * 3 + 1];
            float b = rgb[i * 3 + 2];
            float mx = Math.max(r, Math.max(g, b));
            float mn = Math.min(r, Math.min(g, b));
            brightness[i] = mx;
            // Saturation is (max - min) / max; black pixels get 0 instead of dividing by zero.
            saturation[i] = !(mx <= 0f) ? (mx - mn) / mx : 0f;
            if (seed[i] > 0.5f) seedCount++;
        }
        float[] out = new float[n];
        // With fewer than 32 core seed pixels the teeth mask stays all zero.
        if (seedCount < 32) return out;

        float bPivot = Raster.percentile(brightness, seed, 0.50f, 0.6f);
        float sPivot = Raster.percentile(saturation, seed, 0.50f, 0.55f);
        for (int i = 0; i < n; i++) {
            // The linear ramp gives 0.5 at the pivot, 1 at pivot + 0.06 and 0 at pivot - 0.06. For
            // example, brightness at pivot + 0.03 gives 0.75. The saturation weight is reversed,
            // so less saturated pixels score higher.
            float bw = Raster.clamp01((brightness[i] - bPivot) / 0.12f + 0.5f);
            float sw = Raster.clamp01((sPivot - saturation[i]) / 0.12f + 0.5f);
            // Multiplying by the seed zeroes every pixel outside the mouth region, whatever its
            // colour.
            out[i] = seed[i] * (bw * sw);
        }
        Raster.blurLocal(out, width, height, 1.5f);
        return out;
    }

    // -- Mask: sclera ------------------------------------------------------

    static float[] sclera(int width, int height, List<Face> faces) {
        int n = width * height;
        float[] eyeMask = new float[n];
        float[] iris    = new float[n];
        for (Face face : faces) {
            int[][] eyeIndexSets = new int[][]{Landmarks.LEFT_EYE, Landmarks.RIGHT_EYE};
            for (int[] idxs : eyeIndexSets) {
                float[] eye = face.subset(idxs);
                if (eye.length < 6) continue;
                float[] hull = Raster.convexHull(eye);
                Raster.fillPolygon(eyeMask, width, height, hull, 1f);
            }
            // Without iris landmarks, this face's sclera is the whole eye hull.
            if (!face.hasIris()) continue;
            int[][] irisIndexSets = new int[][]{Landmarks.LEFT_IRIS, Landmarks.RIGHT_IRIS};
            for (int[] idxs : irisIndexSets) {
                float[] ring = face.subset(idxs);
                // At least two points are needed to get a nonzero radius.
                if (ring.length < 4) continue;
                float[] center = Face.center(ring);
                float radius = 0f;
                // The radius is the distance from the centre to the farthest ring landmark.
                for (int i = 0; i < ring.length / 2; i++) {
                    float dx = ring[i * 2] - center[0];
                    float dy = ring[i * 2 + 1] - center[1];
                    radius = Math.max(radius, (float) Math.hypot(dx, dy));
                }
                // Iris disc enlarged 1.15x beyond its farthest landmark.
                Raster.fillCircle(iris, width, height,
                        center[0], center[1], Math.max(1f, radius * 1.15f), 1f);
            }
        }
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            // The clamp keeps overlapping eye fills at 1 and gives 0 wherever an iris disc covers
            // the eye.
            out[i] = Raster.clamp01(eyeMask[i] - iris[i]);
        }
        Raster.blurLocal(out, width, height, 1.2f);
        return out;
    }

    // -- Scale helpers -----------------------------------------------------

    static float eyeHeight(List<Face> faces) {
        // Only the left eye of each face is sampled; faces without a usable left eye are skipped,
        // and 4 is used when none qualify.
        float total = 0f; int count = 0;
        for (Face face : faces) {
            float[] eye = face.subset(Landmarks.LEFT_EYE);
            if (eye.length >= 6) {
                float[] bounds = Face.extent(eye);
                total += Math.max(2f, bounds[3] - bounds[1]);
                count++;
            }
        }
        return count > 0 ? total / count : 4f;
    }

    static float bandWidth(List<Face> faces) {
        float total = 0f; int count = 0;
        for (Face face : faces) {
            float[] lips = face.subset(Landmarks.LIPS_OUTER);
            if (lips.length >= 6) {
                float[] bounds = Face.extent(lips);
                // This follows the per-face band formula but omits its floor of 2, so the smallest
                // contribution is 0.44. Example: lipW = 40 adds 4.4; the default when no lips
                // qualify is 3.
                total += Math.max(4f, bounds[2] - bounds[0]) * 0.11f;
                count++;
            }
        }
        return count > 0 ? total / count : 3f;
    }

    static float eyeScale(List<Face> faces) {
        float total = 0f; int count = 0;
        for (Face face : faces) {
            float[] eye = face.subset(Landmarks.LEFT_EYE);
            if (eye.length >= 6) {
                float[] bounds = Face.extent(eye);
                // Horizontal extent, floored at 2. Averaged over faces, with 6 as the default, and
                // used only for the teeth seed blur.
                total += Math.max(2f, bounds[2] - bounds[0]);
                count++;
            }
        }
        return count > 0 ? total / count : 6f;
    }

    private RegionBuilder() {}
}
