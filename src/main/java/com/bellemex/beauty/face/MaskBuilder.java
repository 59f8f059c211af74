package com.bellemex.beauty.face;

import com.bellemex.beauty.internal.Colors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the packed RGBA retouch mask from face geometry, skin colour and texture.
 *
 * <p>R is the retouch amount, roughly:
 *
 * <pre>
 *   retouch = faceRegion * (0.45 + 0.55 * skinLike) * (1 - featureExclusion) * texture
 * </pre>
 *
 * G is the iris plane, B the beard gate and A the body skin field. The feature
 * exclusion is a polygon rasterisation of the eyes, eyebrows and lips, dilated and
 * feathered; it depends only on the landmarks, not on the image.
 *
 * <p>{@link #buildGeometry(int, int, List)} computes the parts that depend only on the
 * landmarks; {@link #build(float[], int, int, List, Geometry)} adds the colour half.
 */
public final class MaskBuilder {

    private MaskBuilder() {
    }

    private static byte encode(float value) {
        // Rounds after clamping, so 0.5 becomes 128. Results above 127 wrap to negative bytes and
        // must be read back as unsigned 128..255.
        return (byte) Math.round(Raster.clamp01(value) * 255.0f);
    }

    /**
     * The geometry-derived parts of the skin mask. These depend only on the face shape,
     * the eye/brow/mouth polygons and the iris rings.
     */
    public static final class Geometry {

        /** The face oval, feathered at its rim. Per pixel, 0..1. */
        final float[] region;
        /** The eyes, eyebrows and lips, dilated and feathered. 0..1. */
        final float[] features;
        /** The iris discs. 0..1. */
        final float[] iris;
        /** Packed RGBA: R the region without features, G the iris, B 255, A 0. */
        public final byte[] rgba;

        private Geometry(float[] region, float[] features, float[] iris, byte[] rgba) {
            this.region = region;
            this.features = features;
            this.iris = iris;
            this.rgba = rgba;
        }
    }

    /**
     * The colour fields of a full build, kept so that {@link #repose} can warp them
     * into a new pose instead of recomputing them from the image.
     */
    public static final class Fields {
        /** Skin colour likelihood. */
        public float[] like;
        /** Texture weight: 1 - v / (0.1 + v) of the local variance v. */
        public float[] varW;
        /** beardGate output. */
        public float[] beard;
        /** Body skin field, or null when there are no faces. */
        public float[] body;
        public int w;
        public int h;
    }

    /** Computes the landmark-only parts of the mask and packs them. */
    public static Geometry buildGeometry(int width, int height, List<Face> faces) {
        float[] region = faceRegion(width, height, faces);
        float[] features = featureExclusion(width, height, faces);
        float[] iris = irisPlane(width, height, faces);
        int pixelCount = width * height;
        byte[] rgba = new byte[pixelCount * 4];
        for (int i = 0; i < pixelCount; i++) {
            int o = i * 4;
            rgba[o] = encode(region[i] * (1.0f - features[i]));
            rgba[o + 1] = encode(iris[i]);
            // The byte -1 is 0xFF, so the beard channel reads 255, leaving every pixel to the
            // retouch when only geometry is packed.
            rgba[o + 2] = -1;
            rgba[o + 3] = 0;
        }
        return new Geometry(region, features, iris, rgba);
    }

    /** Full build with freshly computed geometry. */
    public static byte[] build(float[] linearRgb, int width, int height, List<Face> faces) {
        return build(linearRgb, width, height, faces, buildGeometry(width, height, faces), null);
    }

    /** Full build against cached geometry. */
    public static byte[] build(float[] linearRgb, int width, int height,
                               List<Face> faces, Geometry geometry) {
        return build(linearRgb, width, height, faces, geometry, null);
    }

    /**
     * Full build against cached geometry. When {@code fields} is given, the
     * intermediate colour fields are also stored into it for later {@link #repose}
     * calls.
     */
    public static byte[] build(float[] linearRgb, int width, int height,
                               List<Face> faces, Geometry geometry, Fields fields) {
        final int pixelCount = width * height;

        // Skin likelihood and body field come out of one pass over the Lab colours;
        // body is null when there are no faces.
        final float[] like = new float[pixelCount];
        // With no faces the alpha channel is written as 0 below.
        float[] body = faces.isEmpty() ? null : new float[pixelCount];
        likeAndBody(linearRgb, width, height, faces, geometry.region, like, body);

        float[] varW = localVariance(linearRgb, width, height);
        float[] textureW = new float[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            // Variance 0.10 gives weight 0.5; flat skin (v = 0) gives 1.
            textureW[i] = 1.0f - varW[i] / (0.10f + varW[i]);
        }

        final float[] maskRaw = new float[pixelCount];
        if (!faces.isEmpty()) {
            final float[] region = geometry.region;
            final float[] features = geometry.features;
            for (int i = 0; i < pixelCount; i++) {
                // The 0.45 floor keeps retouching pixels inside the face whose colour does not
                // match skin.
                maskRaw[i] = Raster.clamp01(region[i] * (0.45f + 0.55f * like[i])
                        * (1.0f - features[i]) * textureW[i]);
            }
        }
        // For a 1080-pixel short side the radius is 2.7; images below 600 pixels use the 1.5
        // floor.
        Raster.blur(maskRaw, width, height, Math.max(1.5f, Math.min(width, height) * 0.0025f));

        // The gate is driven by the raw variance, not by the texture weight.
        float[] beard = beardGate(varW, width, height, faces);

        if (body != null) {
            for (int i = 0; i < body.length; i++) {
                // 0.30 maps to 0 and 0.65 to 1; anything outside that range is clamped first.
                float u = Raster.clamp01((body[i] - 0.30f) / 0.35f);
                body[i] = u * u * (3.0f - 2.0f * u); // smoothstep hardens the fade
            }
            Raster.blur(body, width, height, 1.5f);
        }

        byte[] out = new byte[pixelCount * 4];
        for (int i = 0; i < pixelCount; i++) {
            int o = i * 4;
            out[o] = encode(maskRaw[i]);
            out[o + 1] = encode(geometry.iris[i]);
            out[o + 2] = encode(beard[i]);
            out[o + 3] = body == null ? 0 : encode(body[i]);
        }
        // The arrays are stored by reference. body already holds its smoothstepped, blurred values
        // here, so repose samples the final field rather than the raw one.
        if (fields != null) {
            fields.like = like;
            // This stores the texture weight, not the raw variance, so repose multiplies it in
            // directly without reapplying 1 - v / (0.1 + v).
            fields.varW = textureW;
            fields.beard = beard;
            fields.body = body;
            fields.w = width;
            fields.h = height;
        }
        return out;
    }

    /** Reusable output storage for {@link #repose}, sized once per resolution. */
    public static final class ReposeScratch {
        float[] mask;
        byte[] out;
    }

    /**
     * Re-poses cached {@link Fields} to the live faces: the geometry is rebuilt from
     * {@code faces}, while the colour fields are sampled at the nearest source pixel
     * through the inverse of the similarity {@code pose = {a, b, tx, ty}}. Pixels that
     * map outside the frame take neutral values.
     *
     * <p>The returned bytes live in the buffer owned by {@code scratch} and are reused
     * on the next call.
     */
    public static byte[] repose(Fields fields, List<Face> faces, float[] pose,
                                ReposeScratch scratch) {
        final int width = fields.w;
        final int height = fields.h;
        // Geometry is rebuilt from the live faces at the cached size, so their landmarks must be
        // in that pixel space.
        final float[] region = faceRegion(width, height, faces);
        final float[] features = featureExclusion(width, height, faces);
        final float[] iris = irisPlane(width, height, faces);

        final int pixelCount = width * height;
        final float a = pose[0];
        final float b = pose[1];
        final float tx = pose[2];
        final float ty = pose[3];
        // a*a + b*b is the determinant of [a -b; b a]. The floor keeps a degenerate pose from
        // dividing by zero.
        final float det = Math.max(a * a + b * b, 1.0e-6f);

        // Reallocates only when the resolution changes; out is always sized together with mask.
        if (scratch.mask == null || scratch.mask.length != pixelCount) {
            scratch.mask = new float[pixelCount];
            scratch.out = new byte[pixelCount * 4];
        }
        float[] mask = scratch.mask;
        byte[] out = scratch.out;

        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                int i = dy * width + dx;
                float fx = dx - tx;
                float fy = dy - ty;
                // Inverse of [a -b; b a] via the adjugate, rounded to a source pixel.
                int sx = (int) ((a * fx + b * fy) / det + 0.5f);
                int sy = (int) ((-b * fx + fy * a) / det + 0.5f);
                float like;
                float varW;
                float beard;
                float bodySample;
                if (sx >= 0 && sx < width && sy >= 0 && sy < height) {
                    int s = sy * width + sx;
                    like = fields.like[s];
                    varW = fields.varW[s];
                    beard = fields.beard[s];
                    bodySample = fields.body == null ? 0.0f : fields.body[s];
                } else {
                    // Outside the cached frame: no skin, no beard protection, no body.
                    varW = 1.0f;
                    bodySample = 0.0f;
                    beard = 1.0f;
                    like = 0.0f;
                }
                mask[i] = Raster.clamp01(region[i] * (0.45f + 0.55f * like)
                        * (1.0f - features[i]) * varW);
                int o = i * 4;
                out[o + 1] = encode(iris[i]);
                out[o + 2] = encode(beard);
                out[o + 3] = encode(bodySample);
            }
        }
        // Same radius as in build, so a reposed mask matches a freshly built one. Blurring needs
        // every raw value, so R is written in a second loop.
        Raster.blur(mask, width, height, Math.max(1.5f, Math.min(width, height) * 0.0025f));
        for (int i = 0; i < pixelCount; i++) {
            out[i * 4] = encode(mask[i]);
        }
        return out;
    }

    /**
     * The beard protection field: 1 leaves a pixel to the retouch, lower values protect
     * it. Inside the beard zone, pixels that are busy relative to the zone's 75th
     * percentile of local mean variance are protected; outside it, or when the zone is
     * too small, the gate stays at 1.
     */
    static float[] beardGate(float[] varianceW, int width, int height, List<Face> faces) {
        float[] gate = new float[width * height];
        java.util.Arrays.fill(gate, 1.0f);
        if (faces.isEmpty()) {
            return gate;
        }
        float[] zone = beardZone(width, height, faces);

        // Local mean of the variance over a wider window.
        int rad = Math.max(4, Math.max(2, (int) (Math.min(width, height) * 0.006f)) * 5);
        float[] busyMean = boxCopy(varianceW, width, height, rad);

        int n = 0;
        for (int i = 0; i < zone.length; i++) {
            if (zone[i] > 0.3f) {
                n++;
            }
        }
        // Fewer than 256 pixels above 0.3 give no stable percentile, so the gate stays fully open.
        if (n < 256) {
            return gate;
        }
        float[] vals = new float[n];
        for (int i = 0, k = 0; i < zone.length; i++) {
            if (zone[i] > 0.3f) {
                vals[k++] = busyMean[i];
            }
        }
        java.util.Arrays.sort(vals);
        int n1 = n - 1;
        // Robust reference level: the 75th percentile rather than the maximum.
        float ref = vals[Math.min(n1, Math.round(0.75f * n1))];
        // Without the floor, a zero reference gives v / (ref + v) = 0/0 for flat pixels. With it,
        // v = 0 gives rel = 0.
        ref = Math.max(ref, 1e-7f);
        for (int i = 0; i < gate.length; i++) {
            float v = busyMean[i];
            // rel is 0.5 where the local mean equals the reference.
            float rel = v / (ref + v); // monotone 0..1 busyness vs the reference
            // Where zone is 0 the gate stays at 1, so only pixels in the beard band can be
            // protected.
            gate[i] = Raster.clamp01(1.0f - rel * Raster.clamp01(zone[i]));
        }
        return gate;
    }

    /**
     * The beard-active band: a blurred trapezoid from a little above the mouth to just
     * past the chin, slightly wider at the top than at the bottom.
     */
    static float[] beardZone(int width, int height, List<Face> faces) {
        float[] z = new float[width * height];
        for (Face face : faces) {
            float[] lipsContour = face.subset(Landmarks.LIPS_OUTER);
            float[] oval = face.subset(Landmarks.FACE_OVAL);
            if (lipsContour.length < 6 || oval.length < 6) {
                continue;
            }
            float[] lipC = Face.center(lipsContour);       // mouth centre
            float[] mouth = Face.extent(lipsContour);      // minX, minY, maxX, maxY
            float[] ov = Face.extent(oval);
            float mouthHalfW = Math.max(4f, (mouth[2] - mouth[0])); // mouth width
            float chinY = ov[3];
            // Reach above the mouth by 0.9x its height.
            float topY = mouth[1] - (mouth[3] - mouth[1]) * 0.90f;
            // The band extends past the chin by 10% of the distance from mouth centre to chin.
            float botY = chinY + (chinY - lipC[1]) * 0.10f; // just past the chin
            float cx = lipC[0];
            float hiHalf = 1.15f * mouthHalfW;
            float midHalf = 1.05f * mouthHalfW;
            float[] poly = {
                cx - hiHalf, topY,                 cx + hiHalf, topY,
                cx + midHalf, botY,                cx - midHalf, botY
            };
            Raster.fillPolygon(z, width, height, poly, 1.0f);
        }
        // The feather follows the eye scale, with at least 2 pixels.
        Raster.blur(z, width, height, Math.max(2.0f, RegionBuilder.eyeScale(faces) * 0.8f));
        return z;
    }

    /** Local variance of the luminance over a small box window. */
    static float[] localVariance(float[] linearRgb, int width, int height) {
        int n = width * height;
        float[] gray = new float[n];
        for (int i = 0; i < n; i++) {
            int o = i * 3;
            // Rec.601 luma weights, applied to the linear values as given.
            gray[i] = 0.299f * linearRgb[o] + 0.587f * linearRgb[o + 1] + 0.114f * linearRgb[o + 2];
        }
        float[] g2 = new float[n];
        for (int i = 0; i < n; i++) {
            g2[i] = gray[i] * gray[i];
        }
        // For a 1080-pixel short side the radius is 6, a 13 x 13 window.
        int radius = Math.max(2, (int) (Math.min(width, height) * 0.006f));
        float[] mean = boxCopy(gray, width, height, radius);
        float[] mean2 = boxCopy(g2, width, height, radius);
        float[] variance = new float[n];
        for (int i = 0; i < n; i++) {
            // Rounding can make mean2 - mean² slightly negative, so it is floored at 0.
            variance[i] = Math.max(mean2[i] - mean[i] * mean[i], 0.0f);
        }
        return variance;
    }

    /** Box-blurs a copy of a map: separable windowed mean with clamped edges. */
    private static float[] boxCopy(float[] src, int width, int height, int radius) {
        // Works on a clone, so the caller's map is untouched. Horizontal means go into tmp,
        // vertical means back into p.
        float[] p = src.clone();
        float[] tmp = new float[p.length];
        // Clamped indices repeat the edge pixel, so every window always holds 2r + 1 samples and a
        // single divisor fits.
        float inv = 1.0f / (2 * radius + 1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float s = 0.0f;
                for (int k = -radius; k <= radius; k++) {
                    s += p[y * width + Raster.clamp(x + k, 0, width - 1)];
                }
                tmp[y * width + x] = s * inv;
            }
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                float s = 0.0f;
                for (int k = -radius; k <= radius; k++) {
                    s += tmp[Raster.clamp(y + k, 0, height - 1) * width + x];
                }
                p[y * width + x] = s * inv;
            }
        }
        return p;
    }

    /**
     * Body skin below the faces: a box under each face limits the field, seed pixels
     * where {@code linearRgb} exceeds 0.5 are grown by {@link Raster#floodFromSeed}
     * through skin-like pixels ({@code r} above 0.45), and the result is blurred and
     * weighted by {@code r} and {@code 1 - linearRgb}.
     */
    static float[] bodySkin(int width, int height, List<Face> faces,
                            float[] linearRgb, float[] r) {
        int n = width * height;
        float[] result = new float[n];
        float[] topGate = new float[n];
        float totalSize = 0;
        for (Face face : faces) {
            float[] b = face.bbox();
            float fh = b[3] - b[1];
            float fw = b[2] - b[0];
            // From just above the chin down 1.7 face heights, widened by 0.75 face
            // widths on each side.
            int top = (int) Math.max(0f, b[3] - 0.06f * fh);
            int bot = (int) Math.min(height, b[3] + fh * 1.7f);
            int left = (int) Math.max(0f, b[0] - fw * 0.75f);
            int right = (int) Math.min(width, b[2] + fw * 0.75f);
            for (int y = top; y < bot; y++) {
                for (int x = left; x < right; x++) {
                    topGate[y * width + x] = 1f;
                }
            }
            totalSize += face.size();
        }
        // No faces, or faces of zero total size, give an all-zero field.
        if (totalSize <= 0) {
            return result;
        }
        float[] seed = new float[n];
        for (int i = 0; i < n; i++) {
            seed[i] = (r[i] > 0.45f && topGate[i] > 0.5f) ? 1f : 0f;
        }
        // The mean is taken over all faces.
        float meanSize = totalSize / faces.size();
        // The opening removes seed specks smaller than about 2% of the mean face size.
        Raster.open(seed, width, height, Math.max(1, (int) (meanSize * 0.02f)));
        float[] core = new float[n];
        int count = 0;
        for (int i = 0; i < n; i++) {
            // Core pixels are also added to the seed so the fill starts from them.
            if (linearRgb[i] > 0.5f && topGate[i] > 0.5f) {
                core[i] = 1f;
                seed[i] = 1f;
                count++;
            }
        }
        // Fewer than 10 core pixels give an empty field.
        if (count < 10) {
            return result;
        }
        Raster.floodFromSeed(seed, core, result, width, height);
        Raster.blur(result, width, height, Math.max(2f, Math.min(width, height) * 0.004f));
        for (int i = 0; i < n; i++) {
            result[i] = Raster.clamp01(result[i] * r[i] * (1.0f - linearRgb[i]));
        }
        return result;
    }

    /**
     * Iris plane: each iris ring is filled as a disc around its centre and the result
     * is blurred slightly.
     */
    static float[] irisPlane(int width, int height, List<Face> faces) {
        final int n = width * height;
        float[] plane = new float[n];
        for (Face face : faces) {
            if (!face.hasIris()) {
                continue;
            }
            int[][] irisIndices = {Landmarks.LEFT_IRIS, Landmarks.RIGHT_IRIS};
            for (int[] part : irisIndices) {
                float[] pts = face.subset(part);
                // Rings with fewer than two points are skipped.
                if (pts.length < 4) {
                    continue;
                }
                float[] c = Face.center(pts);
                // Radius: the farthest ring point from the ring centre.
                float rad = 0.0f;
                int count_ = pts.length / 2;
                for (int k = 0; k < count_; k++) {
                    float dx = pts[k * 2] - c[0];
                    float dy = pts[k * 2 + 1] - c[1];
                    rad = Math.max(rad, (float) Math.hypot(dx, dy));
                }
                // A degenerate ring still paints a disc of at least 1 pixel.
                Raster.fillCircle(plane, width, height, c[0], c[1], Math.max(1f, rad), 1.0f);
            }
        }
        Raster.blur(plane, width, height, 1.0f);
        return plane;
    }

    /** The skin colour likelihood alone, without a body field. */
    static float[] skinLikelihood(float[] linearRgb, int width, int height, List<Face> faces) {
        float[] like = new float[width * height];
        likeAndBody(linearRgb, width, height, faces, null, like, null);
        return like;
    }

    /**
     * Fills {@code like} with a per-pixel skin colour likelihood: a Gaussian in Lab
     * {@code (a, b)} around {@link #referenceSkinLab}, or around a fixed skin window when
     * there is no reference, gated against very dark and very bright pixels.
     *
     * <p>When {@code body} is non-null it receives the likelihood damped by the
     * lightness distance from the reference and by similarity to the border background
     * colours; without a reference it stays 0.
     */
    static void likeAndBody(float[] linearRgb, int width, int height,
                            List<Face> faces, float[] region, float[] like, float[] body) {
        float[] ref = referenceSkinLab(linearRgb, width, height, faces);
        // Background clusters are needed only for the body field, and only when there is a
        // reference.
        float[][] bgLabs = (body == null || ref == null)
                ? null : borderBackgroundLabs(linearRgb, width, height, region);
        float[] lab = new float[3];
        for (int i = 0, o = 0; i < width * height; i++, o += 3) {
            Colors.srgbToLab(linearRgb[o], linearRgb[o + 1], linearRgb[o + 2], lab);
            double colorMatch;
            if (ref == null) {
                // No reference: a fixed skin window in a/b.
                float da = (lab[1] - 15.0f) / 9.0f;
                float db = (lab[2] - 17.0f) / 11.0f;
                colorMatch = Math.exp(-0.5 * (da * da + db * db));
            } else {
                float da = lab[1] - ref[1];
                float db = lab[2] - ref[2];
                // Sigma of 9 Lab units around the reference.
                colorMatch = Math.exp(-0.5 * (da * da + db * db) / 81.0);
            }
            // Gates against near-black and near-white pixels.
            float specGate = Raster.clamp01((lab[0] - 4.0f) / 8.0f);
            float glareGate = Raster.clamp01((100.0f - lab[0]) / 1.6f);
            like[i] = (float) colorMatch * (specGate * glareGate);
            if (body == null) {
                continue;
            }
            if (ref == null) {
                body[i] = 0;
                continue;
            }
            // Lightness within 25 units of the reference passes freely.
            float z = Math.max(Math.abs(lab[0] - ref[0]) / 25.0f - 1.0f, 0.0f);
            float g = like[i] * (float) Math.exp(-2.0 * z * z);
            // Suppress colours close to either border background cluster.
            for (float[] border : bgLabs == null ? new float[0][] : bgLabs) {
                float dChroma = lab[1] - border[1];
                float dHue = lab[2] - border[2];
                float dLight = lab[0] - border[0];
                float sChroma = 2.0f * border[4];
                float sLight = 2.5f * border[3];
                g *= 1.0f - (float) Math.exp(
                        -(dChroma * dChroma + dHue * dHue) / (2f * sChroma * sChroma)
                        - dLight * dLight / (2f * sLight * sLight));
            }
            body[i] = g;
        }
    }

    /**
     * Two border background colour clusters in Lab, sampled from the top, left and
     * right border bands and split at the median lightness: the brighter half first,
     * then the darker one. Each row holds the mean L, a, b, then the lightness spread
     * (at least 4) and the chroma spread (at least 2.5).
     *
     * @param region pixels where it exceeds 0.05 are skipped; may be null
     * @return the two clusters, or null when there are too few samples
     */
    private static float[][] borderBackgroundLabs(float[] linearRgb, int width, int height,
                                                  float[] region) {
        // Integer arithmetic: a 1080-pixel short side gives 43-pixel bands, and the minimum is 2.
        int bw = Math.max(2, (int) Math.min(width, height) * 4 / 100); // 4% of the short side
        ArrayList<float[]> border = new ArrayList<>();
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Top, left and right bands only. Rows in the bottom band are excluded even in the
                // side columns.
                if ((y < bw || x < bw || x >= width - bw) && y < height - bw) {
                    if (region != null && region[y * width + x] > 0.05f) {
                        continue;
                    }
                    int o = (y * width + x) * 3;
                    border.add(Colors.srgbToLab(linearRgb[o], linearRgb[o + 1],
                            linearRgb[o + 2]));
                }
            }
        }
        if (border.size() < 40) {
            return null;
        }
        float[] l = new float[border.size()];
        for (int k = 0; k < l.length; ++k) {
            l[k] = border.get(k)[0];
        }
        float[] sorted = l.clone();
        Arrays.sort(sorted);
        // The upper median for even counts. Ties go to the bright half, so the dark half can fall
        // under 20 samples.
        float lq = sorted[sorted.length / 2];
        float[][] clusters = new float[2][5];
        for (int g = 0; g < clusters.length; ++g) {
            boolean bright = g == 0;
            int n = 0;
            float sl = 0, sa = 0, sb = 0;
            for (int k = 0; k < border.size(); ++k) {
                if ((l[k] >= lq) == bright) {
                    float[] p = border.get(k);
                    sl += p[0];
                    sa += p[1];
                    sb += p[2];
                    ++n;
                }
            }
            if (n < 20) {
                return null;
            }
            float ml = sl / n, ma = sa / n, mb = sb / n;
            float sll = 0, sac = 0;
            for (int k = 0; k < border.size(); ++k) {
                if ((l[k] >= lq) == bright) {
                    float[] p = border.get(k);
                    sll += (p[0] - ml) * (p[0] - ml);
                    sac += (p[1] - ma) * (p[1] - ma) + (p[2] - mb) * (p[2] - mb);
                }
            }
            clusters[g] = new float[] { ml, ma, mb,
                    Math.max((float) Math.sqrt(sll / n), 4.0f),
                    Math.max((float) Math.sqrt(sac / n / 2.0f), 2.5f) };
        }
        return clusters;
    }

    /**
     * The subject's skin reference: the per-channel median Lab of small squares around
     * the skin sample landmarks of the first face. Median rather than mean, so stray
     * non-skin pixels in the squares do not shift it.
     */
    static float[] referenceSkinLab(float[] linearRgb, int width, int height, List<Face> faces) {
        if (faces.isEmpty()) {
            return null;
        }
        // Only the first face supplies the reference, and it is then used for all faces.
        Face face = faces.get(0);
        // A face size of 300 gives a half-width of 6, a 13 x 13 square.
        int rad = Math.max(1, (int) (face.size() * 0.020f));
        ArrayList<float[]> samples = new ArrayList<>();
        for (int pi : Landmarks.SKIN_SAMPLE_POINTS) {
            // Sample indices beyond this face's landmark count are skipped.
            if (pi >= face.count()) {
                continue;
            }
            int cx = Math.round(face.x(pi));
            int cy = Math.round(face.y(pi));
            // Squares are clipped to the frame; a landmark far outside adds nothing.
            for (int y = Math.max(0, cy - rad); y <= Math.min(height - 1, cy + rad); y++) {
                for (int x = Math.max(0, cx - rad); x <= Math.min(width - 1, cx + rad); x++) {
                    int o = (y * width + x) * 3;
                    samples.add(Colors.srgbToLab(
                            linearRgb[o], linearRgb[o + 1], linearRgb[o + 2]));
                }
            }
        }
        if (samples.isEmpty()) {
            return null;
        }
        float[] ref = new float[3];
        for (int c = 0; c < 3; c++) {
            float[] ch = new float[samples.size()];
            for (int i = 0; i < ch.length; i++) {
                ch[i] = samples.get(i)[c];
            }
            Arrays.sort(ch);
            // Each channel takes its own median, so the result need not be any single sample's
            // colour.
            ref[c] = ch[ch.length / 2];
        }
        return ref;
    }

    /** The face region: the convex hull of each face oval, filled and feathered. */
    static float[] faceRegion(int width, int height, List<Face> faces) {
        float[] region = new float[width * height];
        float sumSize = 0.0f;
        int counted = 0;
        for (Face face : faces) {
            float[] oval = face.subset(Landmarks.FACE_OVAL);
            // An oval needs at least three points to form a hull.
            if (oval.length < 6) {
                continue;
            }
            Raster.fillPolygon(region, width, height, Raster.convexHull(oval), 1.0f);
            sumSize += face.size();
            counted++;
        }
        // Nothing was drawn, so the zero map is returned without blurring.
        if (counted == 0) {
            return region;
        }
        // Feather scaled by the mean face size.
        float meanSize = sumSize / counted;
        // A face size of 300 gives a feather of 15.
        Raster.blur(region, width, height, Math.max(2.0f, meanSize * 0.05f));
        return region;
    }

    /**
     * The feature-exclusion field: 1 means do not retouch. It is built from the convex
     * hulls of each eye, each eyebrow and the outer lips, then dilated and feathered. It
     * depends only on the landmarks, never on the pixels.
     *
     * @return coverage map, 1 inside a dilated eye/brow/mouth polygon, 0 in free skin
     */
    static float[] featureExclusion(int width, int height, List<Face> faces) {
        final float[] exclusion = new float[width * height];
        if (faces.isEmpty()) {
            return exclusion;
        }
        // A 1080-pixel short side grows the features by 12 pixels and feathers them by 6.
        int grow = Math.max(1, (int) (Math.min(width, height) * 0.012f));
        for (Face face : faces) {
            int[][] parts = {Landmarks.LEFT_EYE, Landmarks.RIGHT_EYE, Landmarks.LEFT_BROW,
                    Landmarks.RIGHT_BROW, Landmarks.LIPS_OUTER};
            for (int[] part : parts) {
                float[] pts = face.subset(part);
                // Parts with fewer than three points are skipped.
                if (pts.length >= 6) {
                    Raster.fillPolygon(exclusion, width, height, Raster.convexHull(pts), 1.0f);
                }
            }
        }
        // Dilation runs once after every face is drawn, so nearby features can merge.
        Raster.dilate(exclusion, width, height, grow);
        Raster.blur(exclusion, width, height, Math.max(1.5f, grow * 0.5f));
        return exclusion;
    }
}
