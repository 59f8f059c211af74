/*
 * Renders all active makeup tracks onto copies of the source frame and returns the last target
 * written. Tracks run in Item enum order. Each track first copies the current image into the next
 * of two alternating targets and then draws on top, so every draw samples the previous result from
 * a different target. Non-pupil tracks draw the canonical face mesh, uploaded once per call,
 * textured by a template chosen by item and style. The pupil track draws a full quad with circles
 * fitted to the iris points. Template textures are cached across calls and freed in release.
 */
package com.bellemex.beauty.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.bellemex.beauty.MakeupController;
import com.bellemex.beauty.face.CanonicalFace;
import com.bellemex.beauty.face.Face;
import com.bellemex.beauty.face.Landmarks;
import com.bellemex.beauty.gl.GlFbo;
import com.bellemex.beauty.gl.GlProgram;
import com.bellemex.beauty.gl.GlUtil;
import com.bellemex.beauty.gl.MeshDrawer;
import com.bellemex.beauty.gl.Quad;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 妆容：每轨一张标准脸 UV 空间的模板图（makeup/*.png，取其 alpha），经人脸网格贴到当前脸上，
 * 按轨的颜色与强度着色。各轨在两个目标间来回画：先整张拷贝，再只在网格覆盖处写着色结果。
 * 瞳孔轨不用模板，按虹膜点画圆。
 */
final class MakeupPass {
    private static final String TAG = "BeautyMakeup";

    /** 由管线提供渲染目标（共用其缓存）。 */
    interface Targets {
        /**
         * Returns a target of the given size for a key, or null when it cannot be allocated, which
         * stops any further tracks.
         */
        GlFbo get(String key, int w, int h);
    }

    private final Context ctx;
    private GlProgram meshProgram;
    private GlProgram pupilProgram;
    private final MeshDrawer mesh = new MeshDrawer();
    /** 模板文件 → 纹理 id；读不到记 0，不重复尝试。 */
    private final Map<String, Integer> templates = new HashMap<>();

    MakeupPass(Context ctx) { this.ctx = ctx; }

    /**
     * vertSrc is the caller's vertex shader, used by the pupil program to draw the full-screen
     * quad; the mesh program loads its own vertex shader from assets. Returns false, with
     * everything released, if a shader is missing or fails to build.
     */
    boolean init(String vertSrc) {
        String mv = GlUtil.readAsset(ctx, "shaders/makeup_mesh.vert");
        String mf = GlUtil.readAsset(ctx, "shaders/makeup.frag");
        String pf = GlUtil.readAsset(ctx, "shaders/makeup_pupil.frag");
        if (mv == null || mf == null || pf == null) {
            Log.w(TAG, "妆容着色器缺失，妆容关闭");
            return false;
        }
        meshProgram = GlProgram.create(mv, mf, "makeup");
        pupilProgram = GlProgram.create(vertSrc, pf, "makeup_pupil");
        if (meshProgram == null || pupilProgram == null) { release(); return false; }
        return true;
    }

    /** 模板文件名：眉形/口红质地等样式以 "_样式" 后缀区分；"standard" 与口红质地用基础图。 */
    private static String templateFile(MakeupController.Item item, String asset) {
        // e.g. EYEBROW with "arch" gives makeup/eyebrow_arch.png. EYEBROW with "standard" or null
        // gives makeup/eyebrow.png, and LIPSTICK with any style gives makeup/lipstick.png.
        String base = item.name().toLowerCase(java.util.Locale.ROOT);
        if (item == MakeupController.Item.LIPSTICK || asset == null || asset.isEmpty()
                || "standard".equals(asset)) {
            return "makeup/" + base + ".png";
        }
        return "makeup/" + base + "_" + asset + ".png";
    }

    /**
     * Failures are cached as 0, so a missing or undecodable file is tried only once; callers treat
     * 0 as "skip this track".
     */
    private int template(String file) {
        Integer t = templates.get(file);
        if (t != null) return t;
        int tex = 0;
        try (InputStream in = ctx.getAssets().open(file)) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (bmp != null) {
                int[] ids = new int[1];
                GLES20.glGenTextures(1, ids, 0);
                tex = ids[0];
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                // GLUtils.texImage2D takes the format from the bitmap, and the bitmap can be
                // recycled once its pixels are in the texture.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                bmp.recycle();
            }
        } catch (Exception e) {
            Log.w(TAG, "妆容模板读不到: " + file);
        }
        templates.put(file, tex);
        return tex;
    }

    GlFbo render(GlFbo src, int w, int h, float[] positions, Face face, CanonicalFace canon,
                 float[] intensity, int[] colors, String[] assets, float lipShiftCb, float lipShiftCr,
                 float lipGloss, Targets targets, Quad quad, GlProgram copy) {
        // The mesh needs at least 468 points; with fewer, the input target is returned untouched.
        if (positions == null || positions.length < 468 * 2) return src;
        MakeupController.Item[] items = MakeupController.Item.values();
        GlFbo cur = src;
        int ping = 0;
        boolean meshReady = false;
        for (int i = 0; i < items.length && i < intensity.length; i++) {
            float amt = intensity[i];
            // Written as !(amt > 0) so NaN intensities are skipped as well as zero and negative
            // ones.
            if (!(amt > 0f)) continue;
            MakeupController.Item item = items[i];
            boolean pupil = item == MakeupController.Item.PUPIL;
            // The pupil needs the ten iris points 468..477, which means 478 points in all.
            if (pupil && positions.length < 478 * 2) continue;
            int tex = pupil ? 0 : template(templateFile(item, assets == null ? null : assets[i]));
            if (!pupil && (tex == 0 || canon == null)) continue;
            // e.g. three active tracks write makeupA, makeupB, then makeupA; the third pass
            // overwrites A while reading B.
            GlFbo dst = targets.get(ping == 0 ? "makeupA" : "makeupB", w, h);
            // A failed allocation ends the loop, and whatever was drawn so far is returned.
            if (dst == null) break;
            ping ^= 1;
            // 先整张拷贝，再在覆盖处写着色结果
            dst.bind();
            copy.use();
            copy.tex2d("uTex", cur.texture);
            quad.draw();
            int argb = colors == null ? 0 : colors[i];
            // Channels come from the low 24 bits and alpha is ignored; e.g. 0xFFD0506A gives
            // r≈0.816, g≈0.314, b≈0.416.
            float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
            if (pupil) {
                pupilProgram.use();
                pupilProgram.tex2d("uSrc", cur.texture);
                pupilProgram.v2("uSize", w, h);
                pupilProgram.v4("uIrisL", centerX(positions, Landmarks.LEFT_IRIS), centerY(positions, Landmarks.LEFT_IRIS),
                        radius(positions, Landmarks.LEFT_IRIS), 0f);
                pupilProgram.v4("uIrisR", centerX(positions, Landmarks.RIGHT_IRIS), centerY(positions, Landmarks.RIGHT_IRIS),
                        radius(positions, Landmarks.RIGHT_IRIS), 0f);
                pupilProgram.v4("uColor", r, g, b, 1f);
                pupilProgram.f("uAmount", amt);
                quad.draw();
            } else {
                if (!meshReady) {
                    // The canonical mesh covers only the first 468 points, so the iris points are
                    // cut off before upload.
                    float[] pos468 = positions.length == 468 * 2 ? positions
                            : java.util.Arrays.copyOf(positions, 468 * 2);
                    mesh.upload(pos468, canon.uv(), canon.tris(),
                            meshProgram.attrib("aPos"), meshProgram.attrib("aUV"));
                    meshReady = true;
                }
                boolean lip = item == MakeupController.Item.LIPSTICK;
                meshProgram.use();
                meshProgram.tex2d("uSrc", cur.texture);
                meshProgram.tex2d("uTemplate", tex);
                meshProgram.v2("uSize", w, h);
                // The fourth component is 0 when the track has no colour (argb 0) and 1 otherwise.
                meshProgram.v4("uColor", r, g, b, argb == 0 ? 0f : 1f);
                meshProgram.f("uAmount", amt);
                meshProgram.i("uLip", lip ? 1 : 0);
                meshProgram.v2("uLipShift", lipShiftCb, lipShiftCr);
                meshProgram.f("uGloss", lip ? lipGloss : 0f);
                meshProgram.i("uMultiply", item == MakeupController.Item.CONTOUR ? 1 : 0);
                mesh.draw();
            }
            // The next track reads this pass's output.
            cur = dst;
        }
        return cur;
    }

    private static float centerX(float[] p, int[] idx) {
        float s = 0; for (int i : idx) s += p[i * 2]; return s / idx.length;
    }

    private static float centerY(float[] p, int[] idx) {
        float s = 0; for (int i : idx) s += p[i * 2 + 1]; return s / idx.length;
    }

    /**
     * The radius is the largest distance from the mean of the five iris points to any one of them,
     * in the units of positions.
     */
    private static float radius(float[] p, int[] idx) {
        float cx = centerX(p, idx), cy = centerY(p, idx), r = 0;
        for (int i : idx) r = Math.max(r, (float) Math.hypot(p[i * 2] - cx, p[i * 2 + 1] - cy));
        return r;
    }

    void release() {
        if (meshProgram != null) { meshProgram.release(); meshProgram = null; }
        if (pupilProgram != null) { pupilProgram.release(); pupilProgram = null; }
        mesh.release();
        // Zero entries mark failed loads and have no texture to delete.
        for (int t : templates.values()) {
            if (t != 0) GLES20.glDeleteTextures(1, new int[]{t}, 0);
        }
        templates.clear();
    }
}
