package com.bellemex.beauty.face;

import java.util.Arrays;

/**
 * Reshapes the face with a triangulated warp mesh. The per-item gains select
 * displacement fields over the landmark vertices; an anchor ring around the
 * head and a border just outside the frame stay fixed, so the warp stays
 * local to the face and the frame edges never move.
 *
 * <p>Items: 0 thin_face, 1 narrow_face, 2 v_face, 3 chin_length, 4 jawline,
 * 5 forehead, 6 head_size, 7 big_eye, 8 eye_distance, 9 eye_corner,
 * 10 eye_height, 11 thin_nose, 12 nose_wing, 13 nose_length, 14 mouth_size,
 * 15 lip_thickness, 16 mouth_corner.
 */
public final class WarpMesh {

    public static final int THIN_FACE = 0, NARROW_FACE = 1, V_FACE = 2,
            CHIN_LENGTH = 3, JAWLINE = 4, FOREHEAD = 5, HEAD_SIZE = 6,
            BIG_EYE = 7, EYE_DISTANCE = 8, EYE_CORNER = 9, EYE_HEIGHT = 10,
            THIN_NOSE = 11, NOSE_WING = 12, NOSE_LENGTH = 13,
            MOUTH_SIZE = 14, LIP_THICKNESS = 15, MOUTH_CORNER = 16;
    public static final int ITEM_COUNT = 17;

    /** Distance in pixels the frame border vertices sit outside the image. */
    public static final float MARGIN = 8f;
    private static final int BORDER_PER_EDGE = 10;
    private static final int RING_POINTS = 28;

    private WarpMesh() { }

    /** Render mesh: 468 landmarks + anchor ring + frame border vertices,
     *  with the canonical face triangles plus two connecting strips. */
    public static final class Mesh {
        public final float[] src;   // [2V] source positions
        public final float[] dst;   // [2V] warped destinations (src + disp)
        public final int[] tris;    // [3T]

        /**
         * The arrays are stored without copying.
         */
        Mesh(float[] src, float[] dst, int[] tris) {
            this.src = src; this.dst = dst; this.tris = tris;
        }

        public int vertexCount() { return src.length / 2; }

        public int triangleCount() { return tris.length / 3; }
    }

    /** True if any item's gain is nonzero (magnitude above 1e-4). */
    public static boolean anyActive(float[] gains) {
        // Only the first ITEM_COUNT entries are checked, and a shorter array is checked as far as
        // it goes. Gains at or below 1e-4 count as inactive here, though build still applies any
        // nonzero gain.
        for (int i = 0; i < ITEM_COUNT && i < gains.length; i++) {
            if (Math.abs(gains[i]) > 1e-4f) return true;
        }
        return false;
    }

    /**
     * Build the deformation mesh for {@code face} at the given gains.
     * Returns null without a canonical face or with fewer than 468 landmarks.
     * The frame border closes the mesh, so the image edges stay in place.
     */
    public static Mesh build(Face face, int width, int height, float[] gains,
                             CanonicalFace canonical) {
        if (canonical == null || face.count() < 468) return null;
        float[] disp = displacement(face, gains);
        float[] ring = anchorRing(face);
        float[] border = frameBorder(width, height);
        // Vertex layout: 0..467 are landmarks, the next 28 are the anchor ring, and the last 40
        // are the border. That gives V = 536.
        int V = 468 + RING_POINTS + border.length / 2;
        float[] src = new float[2 * V];
        float[] dst = new float[2 * V];
        for (int i = 0; i < 468; i++) {
            src[2 * i] = face.x(i); src[2 * i + 1] = face.y(i);
            dst[2 * i] = face.x(i) + disp[2 * i];
            dst[2 * i + 1] = face.y(i) + disp[2 * i + 1];
        }
        System.arraycopy(ring, 0, src, 2 * 468, ring.length);
        System.arraycopy(ring, 0, dst, 2 * 468, ring.length); // ring never moves
        System.arraycopy(border, 0, src, 2 * (468 + RING_POINTS), border.length);
        // Ring and border destinations equal their sources, so only the landmark vertices carry
        // displacement.
        System.arraycopy(border, 0, dst, 2 * (468 + RING_POINTS), border.length);
        // Two strips: face oval to anchor ring, and anchor ring to frame border.
        float[] c = faceCenter(face);
        // All three rings are sorted around the same bbox center that anchorRing uses. This puts
        // them in one angular order, so the strips pair neighbours that face each other.
        int[] ov = sortedByAngle(Landmarks.FACE_OVAL, src, c);
        int[] ri = sortedRange(468, RING_POINTS, src, c);
        int[] bi = sortedRange(468 + RING_POINTS, border.length / 2, src, c);
        int[] heldT = canonical.tris();        // canonical face triangles
        int[] ringStrip = strip(ov, ri, src, c);
        int[] border0Strip = strip(ri, bi, src, c);
        int[] tris = new int[heldT.length + ringStrip.length + border0Strip.length];
        System.arraycopy(heldT, 0, tris, 0, heldT.length);
        System.arraycopy(ringStrip, 0, tris, heldT.length, ringStrip.length);
        System.arraycopy(border0Strip, 0, tris, heldT.length + ringStrip.length,
                border0Strip.length);
        return new Mesh(src, dst, tris);
    }

    /**
     * Per-landmark displacements in pixels. Every field runs in normalized
     * space (centered at the face oval's mean x and vertical middle, scaled by
     * the half vertical extent) and is converted back at the end.
     */
    static float[] displacement(Face face, float[] gains) {
        int n = Math.min(468, face.count());
        float[] oval = face.subset(Landmarks.FACE_OVAL);
        float[] ext = Face.extent(oval);
        float cx = 0f;
        for (int i = 0; i < oval.length / 2; i++) cx += oval[2 * i];
        cx /= (oval.length / 2f);
        float midY = 0.5f * (ext[1] + ext[3]);
        // The 4 px floor keeps the division below finite for a collapsed oval. In normalized units
        // the oval spans about -1..1 vertically; with halfH = 200, a 0.1 shift is 20 px.
        float halfH = Math.max(0.5f * (ext[3] - ext[1]), 4f);

        float[] nv = new float[2 * n];   // normalized source positions
        for (int i = 0; i < n; i++) {
            nv[2 * i] = (face.x(i) - cx) / halfH;
            nv[2 * i + 1] = (face.y(i) - midY) / halfH;
        }
        float[] disp = new float[2 * n]; // normalized displacement, default 0

        // Only indices present in the landmark array are kept, so no field reads past n.
        int[] oi = clip(Landmarks.FACE_OVAL, n);
        int[] li = clip(Landmarks.LEFT_EYE, n);
        int[] ri = clip(Landmarks.RIGHT_EYE, n);
        int[] mo = clip(Landmarks.LIPS_OUTER, n);
        // Dampens the slim items as the face's width/height ratio drops.
        float tf = slimGain(face, n);

        // 0 thin_face — oval sides pull inward around cheek height
        float g = gainAt(gains, THIN_FACE) * tf;
        if (g != 0f) {
            float[] shift = new float[2 * oi.length];
            for (int k = 0; k < oi.length; k++) {
                int v = oi[k];
                // Peaks 0.35 half-heights past the middle toward larger y, and fades to 0 at 0.85
                // away. A vertex exactly at cx has signum 0 and does not move sideways.
                float sideBand = falloff(Math.abs(nv[2 * v + 1] - 0.35f), 0.85f);
                shift[2 * k] = -Math.signum(nv[2 * v]) * 0.22f * g * sideBand;
            }
            spreadAdd(disp, nv, oi, shift, 0.55f);
        }
        // 1 narrow_face — horizontal pull toward the center line
        g = gainAt(gains, NARROW_FACE) * tf;
        if (g != 0f) {
            for (int i = 0; i < n; i++) {
                disp[2 * i] -= nv[2 * i] * 0.10f * g;
            }
        }
        // 2 v_face — lower oval pulls inward
        g = gainAt(gains, V_FACE) * tf;
        if (g != 0f) {
            float[] shift = new float[2 * oi.length];
            for (int k = 0; k < oi.length; k++) {
                int v = oi[k];
                // 0 at y ≤ 0.10, rising smoothly to 1 at y ≥ 1.
                float chinBand = smoothstep((nv[2 * v + 1] - 0.10f) / 0.9f);
                shift[2 * k] = -Math.signum(nv[2 * v]) * 0.26f * g * chinBand;
            }
            spreadAdd(disp, nv, oi, shift, 0.5f);
        }
        // 3 chin_length — lower oval moves vertically
        g = gainAt(gains, CHIN_LENGTH);
        if (g != 0f) {
            float[] shift = new float[2 * oi.length];
            for (int k = 0; k < oi.length; k++) {
                int v = oi[k];
                // 0 at y ≤ 0.45, rising smoothly to 1 at y ≥ 1.
                float chinBand = smoothstep((nv[2 * v + 1] - 0.45f) / 0.55f);
                shift[2 * k + 1] = 0.20f * g * chinBand;
            }
            spreadAdd(disp, nv, oi, shift, 0.45f);
        }
        // 4 jawline — oval sides pull inward around jaw height
        g = gainAt(gains, JAWLINE);
        if (g != 0f) {
            float[] shift = new float[2 * oi.length];
            for (int k = 0; k < oi.length; k++) {
                int v = oi[k];
                // Peaks at y = 0.55 and reaches 0 at 0.40 either side.
                float jawBand = falloff(Math.abs(nv[2 * v + 1] - 0.55f), 0.40f);
                shift[2 * k] = -Math.signum(nv[2 * v]) * 0.18f * g * jawBand;
            }
            spreadAdd(disp, nv, oi, shift, 0.4f);
        }
        // 5 forehead — upper oval moves vertically
        g = gainAt(gains, FOREHEAD);
        if (g != 0f) {
            float[] shift = new float[2 * oi.length];
            for (int k = 0; k < oi.length; k++) {
                int v = oi[k];
                // Mirror of the chin band: 0 at y ≥ -0.35 and full at y ≤ -1. The shift moves
                // toward smaller y.
                float foreheadBand = smoothstep((-nv[2 * v + 1] - 0.35f) / 0.65f);
                shift[2 * k + 1] = -0.20f * g * foreheadBand;
            }
            spreadAdd(disp, nv, oi, shift, 0.45f);
        }
        // 6 head_size — everything scales toward the center
        g = gainAt(gains, HEAD_SIZE);
        if (g != 0f) {
            for (int i = 0; i < n; i++) {
                disp[2 * i] -= nv[2 * i] * 0.09f * g;
                disp[2 * i + 1] -= nv[2 * i + 1] * 0.09f * g;
            }
        }
        // Per eye: 7 big_eye, 10 eye_height, 9 eye_corner
        for (int[] eye : new int[][]{li, ri}) {
            if (eye.length < 3) continue;
            float[] c = meanOf(nv, eye);
            // Chebyshev half-size of the eye. The 0.02 floor keeps the bands below nonzero when an
            // eye's points coincide.
            float r0 = Math.max(maxAbsOffset(nv, eye, c), 0.02f);
            // 7 big_eye — push outward from the eye's center
            g = gainAt(gains, BIG_EYE);
            if (g != 0f) {
                float band = 3.2f * r0;
                for (int i = 0; i < n; i++) {
                    float w = falloff(dist(nv, i, c), band);
                    disp[2 * i] += (nv[2 * i] - c[0]) * 0.22f * g * w;
                    disp[2 * i + 1] += (nv[2 * i + 1] - c[1]) * 0.22f * g * w;
                }
            }
            // 10 eye_height — the eye area moves up
            g = gainAt(gains, EYE_HEIGHT);
            if (g != 0f) {
                for (int i = 0; i < n; i++) {
                    float w = falloff(dist(nv, i, c), r0 * 2.4f);
                    disp[2 * i + 1] -= 0.06f * g * w;
                }
            }
            // 9 eye_corner — the corner nearest the midline shifts horizontally
            g = gainAt(gains, EYE_CORNER);
            if (g != 0f) {
                int inner = eye[0];
                for (int v : eye) {
                    // The member with the smallest |x| is taken as nearest the midline. A positive
                    // gain moves it toward the midline.
                    if (Math.abs(nv[2 * v]) < Math.abs(nv[2 * inner])) inner = v;
                }
                float[] ic = new float[]{nv[2 * inner], nv[2 * inner + 1]};
                for (int i = 0; i < n; i++) {
                    float w = falloff(dist(nv, i, ic), r0 * 1.5f);
                    disp[2 * i] -= Math.signum(ic[0]) * 0.055f * g * w;
                }
            }
        }
        // 8 eye_distance — each eye moves outward
        g = gainAt(gains, EYE_DISTANCE);
        // Both eyes are required, so the move stays symmetric.
        if (g != 0f && li.length >= 3 && ri.length >= 3) {
            for (int[] eye : new int[][]{li, ri}) {
                float[] c = meanOf(nv, eye);
                float band = Math.max(maxAbsOffset(nv, eye, c), 0.02f) * 3.0f;
                for (int i = 0; i < n; i++) {
                    float w = falloff(dist(nv, i, c), band);
                    disp[2 * i] += Math.signum(c[0]) * 0.05f * g * w;
                }
            }
        }
        // Landmark 1 is used as the nose tip. (0, 0.10) stands in when it is absent.
        float[] noseTip = 1 < n ? new float[]{nv[2], nv[3]} : new float[]{0f, 0.10f};
        // 11 thin_nose — pull the nose area toward the tip's x
        g = gainAt(gains, THIN_NOSE);
        if (g != 0f) {
            for (int i = 0; i < n; i++) {
                float w = falloff(dist(nv, i, noseTip), 0.30f);
                disp[2 * i] -= (nv[2 * i] - noseTip[0]) * 0.28f * g * w;
            }
        }
        // 12 nose_wing — the two alar points move horizontally
        g = gainAt(gains, NOSE_WING);
        if (g != 0f) {
            for (int alar : new int[]{129, 358}) {
                if (alar >= n) continue;
                float[] c = new float[]{nv[2 * alar], nv[2 * alar + 1]};
                // Each alar point moves toward the tip's x for a positive gain, away for a
                // negative one.
                float side = Math.signum(c[0] - noseTip[0]);
                for (int i = 0; i < n; i++) {
                    float w = falloff(dist(nv, i, c), 0.33f * 0.5f);
                    disp[2 * i] -= side * 0.05f * g * w;
                }
            }
        }
        // 13 nose_length — the area around the tip moves vertically
        g = gainAt(gains, NOSE_LENGTH);
        if (g != 0f) {
            for (int i = 0; i < n; i++) {
                float w = falloff(dist(nv, i, noseTip), 0.36f);
                disp[2 * i + 1] -= g * 0.05f * w;
            }
        }
        // 14 mouth_size — the mouth area scales about its center
        if (mo.length >= 3) {
            float[] mc = meanOf(nv, mo);
            float r0 = Math.max(maxAbsOffset(nv, mo, mc), 0.02f);
            g = gainAt(gains, MOUTH_SIZE);
            if (g != 0f) {
                for (int i = 0; i < n; i++) {
                    float w = falloff(dist(nv, i, mc), r0 * 2.2f);
                    // A positive gain shrinks the area toward the mouth center.
                    disp[2 * i] -= (nv[2 * i] - mc[0]) * 0.16f * g * w;
                    disp[2 * i + 1] -= (nv[2 * i + 1] - mc[1]) * 0.16f * g * w;
                }
            }
            // 15 lip_thickness — the outer ring spreads vertically
            g = gainAt(gains, LIP_THICKNESS);
            if (g != 0f) {
                float[] shift = new float[2 * mo.length];
                for (int k = 0; k < mo.length; k++) {
                    int v = mo[k];
                    // Points above the center move toward smaller y and points below toward larger
                    // y. A point level with the center gets signum 0.
                    shift[2 * k + 1] = g * 0.035f * Math.signum(nv[2 * v + 1] - mc[1]);
                }
                spreadAdd(disp, nv, mo, shift, r0 * 0.9f);
            }
            // 16 mouth_corner — the two corners tuck up
            g = gainAt(gains, MOUTH_CORNER);
            if (g != 0f) {
                // The leftmost and rightmost members by normalized x are taken as the corners.
                int left = mo[0], right = mo[0];
                for (int v : mo) {
                    if (nv[2 * v] < nv[2 * left]) left = v;
                    if (nv[2 * v] > nv[2 * right]) right = v;
                }
                for (int corner : new int[]{left, right}) {
                    float[] c = new float[]{nv[2 * corner], nv[2 * corner + 1]};
                    for (int i = 0; i < n; i++) {
                        float w = falloff(dist(nv, i, c), r0 * 1.1f);
                        disp[2 * i + 1] -= g * 0.045f * w;
                    }
                }
            }
        }

        // Back to pixels.
        for (int i = 0; i < 2 * n; i++) disp[i] *= halfH;
        return disp;
    }

    /**
     * Scatter per-vertex offsets (attached to their source landmarks `idx`)
     * into all landmark vertices with a smooth distance falloff, normalized
     * by the summed weight where it exceeds 1. Offsets and radius are in
     * normalized units.
     */
    static void spreadAdd(float[] disp, float[] nv, int[] idx, float[] offs, float r) {
        // Every index in idx must be below nv.length / 2. The callers pass clipped lists to keep
        // this true.
        int n = nv.length / 2;
        float[] acc = new float[2 * n];
        float[] w = new float[n];
        for (int k = 0; k < idx.length; k++) {
            int root = idx[k];
            float[] c = new float[]{nv[2 * root], nv[2 * root + 1]};
            for (int i = 0; i < n; i++) {
                // Each field is evaluated on the source positions in nv and only ever added to
                // disp. The items therefore do not affect each other, and their order does not
                // change the result.
                float fw = falloff(dist(nv, i, c), r);
                acc[2 * i] += offs[2 * k] * fw;
                acc[2 * i + 1] += offs[2 * k + 1] * fw;
                w[i] += fw;
            }
        }
        for (int i = 0; i < n; i++) {
            // Where weights overlap and sum above 1, the result is their weighted average, so
            // neighbouring roots do not stack. Where the sum is below 1, the offset tapers off
            // with distance. A vertex with weights 1 and 0.5 has its sum divided by 1.5.
            float norm = 1f / Math.max(w[i], 1f);
            disp[2 * i] += acc[2 * i] * norm;
            disp[2 * i + 1] += acc[2 * i + 1] * norm;
        }
    }

    // Anchor ring: ellipse around the face bbox center at 1.35 × 1.25 of its
    // half extent. It is copied unchanged into the destination, so it holds
    // the warp in place around the head.
    static float[] anchorRing(Face face) {
        float[] bb = face.bbox();
        float cx = 0.5f * (bb[0] + bb[2]);
        float cy = 0.5f * (bb[1] + bb[3]);
        // Each radius is 1.35 × 1.25 = 1.6875 times the half extent. A 200 px wide bbox gives rx =
        // 168.75.
        float rx = 0.5f * (bb[2] - bb[0]) * 1.35f * 1.25f;
        float ry = 0.5f * (bb[3] - bb[1]) * 1.35f * 1.25f;
        float[] ring = new float[2 * RING_POINTS];
        for (int i = 0; i < RING_POINTS; i++) {
            double angle = 2.0 * Math.PI * i / RING_POINTS;
            ring[2 * i] = cx + rx * (float) Math.cos(angle);
            ring[2 * i + 1] = cy + ry * (float) Math.sin(angle);
        }
        return ring;
    }

    // Frame border: BORDER_PER_EDGE points per edge at MARGIN outside the
    // raster rect, walking the frame clockwise. These fixed vertices close
    // the mesh so the frame edges stay in place.
    static float[] frameBorder(int width, int height) {
        float m = MARGIN;
        float[] f = new float[4 * BORDER_PER_EDGE * 2];
        int o = 0;
        for (int k = 0; k < BORDER_PER_EDGE; k++) {     // top, left → right
            // k runs 0..9, so each edge stops one step short of its far corner, which is the next
            // edge's first point. Each corner therefore appears once. With width 640, the top x
            // runs -8, 57.6, … 582.4, and the right edge starts at (648, -8).
            f[o++] = -m + (width + 2f * m) * (k / (float) BORDER_PER_EDGE);
            f[o++] = -m;
        }
        for (int k = 0; k < BORDER_PER_EDGE; k++) {     // right, top → bottom
            f[o++] = width + m;
            f[o++] = -m + (height + 2f * m) * (k / (float) BORDER_PER_EDGE);
        }
        for (int k = 0; k < BORDER_PER_EDGE; k++) {     // bottom, right → left
            f[o++] = width + m - (width + 2f * m) * (k / (float) BORDER_PER_EDGE);
            f[o++] = height + m;
        }
        for (int k = 0; k < BORDER_PER_EDGE; k++) {     // left, bottom → top
            f[o++] = -m;
            f[o++] = height + m - (height + 2f * m) * (k / (float) BORDER_PER_EDGE);
        }
        return f;
    }

    /** Triangle strip joining two index rings that are already sorted by
     *  angle around their common center. The second ring starts at the vertex
     *  nearest in angle to the first vertex of the first ring; each step
     *  advances whichever ring lags in proportion to its length, until both
     *  rings have been walked once around. Empty if either ring has fewer
     *  than 3 vertices. */
    static int[] strip(int[] ov, int[] ri, float[] px, float[] c) {
        int no = ov.length, ni = ri.length;
        if (no < 3 || ni < 3) return new int[0];
        // Every step advances exactly one of io and ii, so there are exactly no + ni steps and the
        // buffer fills completely.
        int[] out = new int[3 * (no + ni)];   // one triangle per step
        float a0 = angle(px, ov[0], c);
        int ii0 = 0;
        float bestGap = Float.MAX_VALUE;
        for (int j = 0; j < ni; j++) {
            // atan2 angles lie in [-π, π], so their difference lies in [-2π, 2π], and wrap needs
            // at most one pass.
            float gap = Math.abs(wrap(angle(px, ri[j], c) - a0));
            if (gap < bestGap) { bestGap = gap; ii0 = j; }
        }
        int g = 0, io = 0, ii = 0;
        while (io < no || ii < ni) {
            // Advance whichever ring's next vertex comes earlier as a fraction of its length, with
            // ties going to the first ring, so both rings finish together. For 36 and 28 vertices,
            // the first ring advances when (io+1)/36 ≤ (ii+1)/28.
            boolean outer = ii >= ni
                    || (io < no && (float) (io + 1) / no <= (float) (ii + 1) / ni);
            out[g++] = ov[io % no];
            out[g++] = ri[(ii0 + ii) % ni];
            if (outer) {
                io++;
                // On the last step io reaches no, and the modulo wraps back to ov[0], closing the
                // strip into a loop.
                out[g++] = ov[io % no];
            } else {
                out[g++] = ri[(ii0 + ii + 1) % ni];
                ii++;
            }
        }
        int[] trimmed = new int[g];
        System.arraycopy(out, 0, trimmed, 0, g);
        return trimmed;
    }

    /** Wrap an angle difference into [-π, π]. */
    private static float wrap(float a) {
        while (a > Math.PI) a -= 2f * Math.PI;
        while (a < -Math.PI) a += 2f * Math.PI;
        return a;
    }

    /** Center of the face bbox, pixels — the shared center for angle sorting. */
    static float[] faceCenter(Face face) {
        float[] bb = face.bbox();
        return new float[]{0.5f * (bb[0] + bb[2]), 0.5f * (bb[1] + bb[3])};
    }

    /** Vertex indices sorted by their angle around `center`. */
    static int[] sortedByAngle(int[] idx, float[] px, float[] center) {
        Integer[] keys = new Integer[idx.length];
        for (int k = 0; k < idx.length; k++) keys[k] = idx[k];
        // Angles lie in atan2's range. Equal angles keep their input order because object sorting
        // is stable.
        Arrays.sort(keys, (a, b) ->
                Float.compare(angle(px, a, center), angle(px, b, center)));
        int[] out = new int[idx.length];
        for (int k = 0; k < idx.length; k++) out[k] = keys[k];
        return out;
    }

    private static float angle(float[] px, int i, float[] center) {
        return (float) Math.atan2(px[2 * i + 1] - center[1], px[2 * i] - center[0]);
    }

    static int[] sortedRange(int start, int count, float[] px, float[] c) {
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) idx[i] = start + i;
        return sortedByAngle(idx, px, c);
    }

    /**
     * Gain factor for the slim items (thin_face / narrow_face / v_face),
     * from the ratio of face width (landmarks 234–454) to face height
     * (landmarks 10–152): full gain at a ratio of 0.86 or more, ramping
     * down to 40% as the ratio falls to 0.72. Full gain when landmark 454
     * is missing or the height is at most 1 px.
     */
    static float slimGain(Face face, int n) {
        // Landmark 454 is the highest index read here, so n > 454 covers 10, 152 and 234 as well.
        if (n <= 454) return 1f;
        float faceW = (float) Math.hypot(face.x(454) - face.x(234),
                face.y(454) - face.y(234));
        float faceH = (float) Math.hypot(face.x(152) - face.x(10),
                face.y(152) - face.y(10));
        if (faceH <= 1f) return 1f;
        float ratio = faceW / faceH;
        // Linear ramp between ratios 0.72 and 0.86, clamped. For example, a ratio of 0.79 gives
        // 0.4 + 0.6 × 0.5 = 0.7.
        return 0.4f + 0.6f * Math.min(1f, Math.max(0f, (ratio - 0.72f) / 0.14f));
    }

    /** Gain of an item: unchanged up to 0.35 in magnitude; beyond that, for
     *  capped items, |g| up to 1 maps linearly onto 0.35..cap, keeping the sign. */
    private static float gainAt(float[] gains, int item) {
        // A missing item reads as no edit.
        float g = item < gains.length ? gains[item] : 0f;
        float cap;
        switch (item) {
            case THIN_FACE:   cap = 0.42f; break;
            case MOUTH_CORNER: cap = 0.75f; break;
            case V_FACE:      cap = 0.50f; break;
            case CHIN_LENGTH: cap = 0.50f; break;
            case JAWLINE:     cap = 0.60f; break;
            case FOREHEAD:    cap = 0.55f; break;
            default:          return g; // pass-through when no cap
        }
        float mag = Math.abs(g);
        // Up to 0.35 the gain passes through; from 0.35 to 1 it rises linearly to the cap, and
        // larger magnitudes are clamped at 1. For THIN_FACE (cap 0.42), 0.7 maps to 0.35 + 0.35 ×
        // 0.07 / 0.65 ≈ 0.388, and 1 or more maps to 0.42. The sign is kept.
        return mag <= 0.35f ? g : (float) Math.copySign(
                0.35f + (Math.min(mag, 1f) - 0.35f) * (cap - 0.35f) / 0.65f, g);
    }

    private static int[] clip(int[] members, int n) {
        int count = 0;
        for (int m : members) if (m < n) count++;
        int[] out = new int[count];
        int o = 0;
        for (int m : members) if (m < n) out[o++] = m;
        return out;
    }

    private static float[] meanOf(float[] nv, int[] members) {
        float sx = 0f, sy = 0f;
        for (int m : members) {
            sx += nv[2 * m];
            sy += nv[2 * m + 1];
        }
        // Callers guarantee at least 3 members, so the division is never by zero.
        return new float[]{sx / members.length, sy / members.length};
    }

    private static float maxAbsOffset(float[] nv, int[] members, float[] c) {
        float r = 0f;
        for (int m : members) {
            r = Math.max(r, Math.abs(nv[2 * m] - c[0]));
            r = Math.max(r, Math.abs(nv[2 * m + 1] - c[1]));
        }
        return r;
    }

    private static float dist(float[] nv, int i, float[] c) {
        float dx = nv[2 * i] - c[0], dy = nv[2 * i + 1] - c[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // Smoothstep of x clamped to [0, 1].
    static float smoothstep(float x) {
        float t = Raster.clamp01(x);
        // 3t² − 2t³; for example, 0.5 → 0.5 and 0.25 → 0.15625.
        return t * t * (3f - 2f * t);
    }

    // 1 at distance 0, falling smoothly to 0 at `radius`.
    static float falloff(float dist, float radius) {
        // Half the radius away gives 0.5. The 1e-8 floor avoids dividing by a zero radius.
        return smoothstep(1f - Raster.clamp01(dist / Math.max(radius, 1e-8f)));
    }
}
