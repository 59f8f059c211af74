/*
 * Draws the current frame of each layer of a sticker pack straight onto a target framebuffer with
 * blending, either as a single quad or stretched over a face mesh. Shaders are loaded on the first
 * render, and a failed load is not retried until release resets the flag. Each frame bitmap is
 * uploaded once and cached per pack by object identity, so retain must be given the packs still in
 * use for the others to be freed. Face and point layers need at least 468 landmark positions as
 * x,y pairs and are skipped without them.
 */
package com.bellemex.beauty.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.bellemex.beauty.StickerPack;
import com.bellemex.beauty.face.CanonicalFace;
import com.bellemex.beauty.gl.GlFbo;
import com.bellemex.beauty.gl.GlProgram;
import com.bellemex.beauty.gl.GlUtil;
import com.bellemex.beauty.gl.MeshDrawer;
import com.bellemex.beauty.gl.Quad;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 动态贴纸：直接混合画到目标上。图层类型 "point" 贴在锚点均值处（随两眼连线转动，大小按脸宽），
 * "face" 经标准脸网格贴满脸，其余类型铺满全屏。"multiply" 图层做正片叠底。
 */
final class StickerPass {
    private static final String TAG = "BeautySticker";

    private final Context ctx;
    private GlProgram quadProgram;
    private GlProgram meshProgram;
    private Quad quad;
    private final MeshDrawer mesh = new MeshDrawer();
    /**
     * Set on the first ensureInit so missing shader assets are not read again every frame; release
     * clears it.
     */
    private boolean triedInit;
    /** 每个包的每帧位图 → 纹理 id。 */
    private final Map<StickerPack, Map<Bitmap, Integer>> textures = new IdentityHashMap<>();

    StickerPass(Context ctx) { this.ctx = ctx; }

    private boolean ensureInit() {
        // After the first attempt the answer is whether the quad program exists; a missing mesh
        // program only disables face layers.
        if (triedInit) return quadProgram != null;
        triedInit = true;
        String qv = GlUtil.readAsset(ctx, "shaders/sticker.vert");
        String mv = GlUtil.readAsset(ctx, "shaders/makeup_mesh.vert");
        String f = GlUtil.readAsset(ctx, "shaders/sticker.frag");
        if (qv == null || mv == null || f == null) { Log.w(TAG, "贴纸着色器缺失"); return false; }
        quadProgram = GlProgram.create(qv, f, "sticker");
        meshProgram = GlProgram.create(mv, f, "sticker_face");
        if (quadProgram == null) return false;
        quad = new Quad();
        return true;
    }

    /** 只留这些包的纹理，其余释放。 */
    void retain(StickerPack[] packs) {
        // An identity set matches the identity-keyed texture map, so two distinct pack objects are
        // kept or freed separately even if they compare equal.
        java.util.Set<StickerPack> keep = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        if (packs != null) for (StickerPack p : packs) keep.add(p);
        java.util.Iterator<Map.Entry<StickerPack, Map<Bitmap, Integer>>> it = textures.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<StickerPack, Map<Bitmap, Integer>> e = it.next();
            if (!keep.contains(e.getKey())) {
                deleteAll(e.getValue());
                it.remove();
            }
        }
    }

    /**
     * Returns the cached texture of one frame bitmap, or generates one with linear filtering and
     * edge clamping and uploads the bitmap the first time it is seen for this pack.
     */
    private int texture(StickerPack pack, Bitmap frame) {
        Map<Bitmap, Integer> m = textures.get(pack);
        if (m == null) { m = new HashMap<>(); textures.put(pack, m); }
        Integer t = m.get(frame);
        if (t != null) return t;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Only level 0 is uploaded and no mipmaps are built, which matches the plain linear min
        // filter above.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        m.put(frame, ids[0]);
        return ids[0];
    }

    void render(GlFbo target, int w, int h, float[] positions, StickerPack pack, long elapsedMs,
                float alpha, CanonicalFace canon) {
        // The test is written as !(alpha > 0) so NaN as well as zero or negative alpha draws
        // nothing.
        if (pack == null || !(alpha > 0f) || !ensureInit()) return;
        target.bind();
        GLES20.glEnable(GLES20.GL_BLEND);
        for (StickerPack.Layer layer : pack.layers) {
            if (layer.frames.isEmpty()) continue;
            Bitmap frame = layer.frames.get(layer.frameAt(elapsedMs));
            int tex = texture(pack, frame);
            boolean multiply = "multiply".equals(layer.blend);
            // Multiply uses the destination color as the source factor; the normal case treats the
            // source as premultiplied alpha laid over the target.
            if (multiply) GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            else GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            if ("face".equals(layer.type)) {
                if (meshProgram == null || canon == null || positions == null
                        || positions.length < 468 * 2) continue;
                // The mesh takes exactly 468 points, so a longer array is trimmed by copying and
                // its extra points are ignored.
                float[] pos468 = positions.length == 468 * 2 ? positions
                        : java.util.Arrays.copyOf(positions, 468 * 2);
                mesh.upload(pos468, canon.uv(), canon.tris(),
                        meshProgram.attrib("aPos"), meshProgram.attrib("aUV"));
                meshProgram.use();
                meshProgram.tex2d("uTex", tex);
                meshProgram.v2("uSize", w, h);
                meshProgram.f("uAlpha", alpha);
                mesh.draw();
                continue;
            }
            // Defaults for full-screen layers: centered on the target, half size 1 in clip units,
            // no rotation.
            float cx = w * 0.5f, cy = h * 0.5f, hw = 1f, hh = 1f, angle = 0f;
            boolean point = "point".equals(layer.type);
            if (point) {
                if (positions == null || positions.length < 468 * 2) continue;
                float sx = 0, sy = 0;
                int n = 0;
                // Anchors whose index lies past the array are skipped, the center is the mean of
                // the rest, and a layer with no usable anchor is not drawn.
                for (int a : layer.anchor) {
                    if (a * 2 + 1 >= positions.length) continue;
                    sx += positions[a * 2]; sy += positions[a * 2 + 1]; n++;
                }
                if (n == 0) continue;
                // 脸宽 = 两颊外缘 234–454；两眼外角 33→263 定转角
                float faceW = (float) Math.hypot(positions[454 * 2] - positions[234 * 2],
                        positions[454 * 2 + 1] - positions[234 * 2 + 1]);
                angle = (float) Math.atan2(positions[263 * 2 + 1] - positions[33 * 2 + 1],
                        positions[263 * 2] - positions[33 * 2]);
                float size = faceW * layer.scale;
                hw = size * 0.5f;
                // The half height keeps the frame's aspect: faceW 300 and scale 1.2 give size 360
                // and hw 180, and a 200x100 frame then gets hh 90. Math.max guards a zero width.
                hh = hw * frame.getHeight() / Math.max(1, frame.getWidth());
                // offset 按脸宽的百分比，沿脸的朝向（y 向上为正）
                float ox = layer.offsetX * faceW / 100f, oy = -layer.offsetY * faceW / 100f;
                float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                // The offset is rotated by the eye angle and added to the anchor mean: offsetY 50
                // with faceW 200 gives oy -100, which at angle 0 moves the center 100 pixels
                // toward smaller y.
                cx = sx / n + ox * cos - oy * sin;
                cy = sy / n + ox * sin + oy * cos;
                // Half sizes go from pixels to clip units, so 180 pixels on a 720-wide target
                // becomes 0.5.
                hw = hw / w * 2f; hh = hh / h * 2f;
            }
            quadProgram.use();
            quadProgram.tex2d("uTex", tex);
            // The center maps from pixels to clip space, so x 360 on width 720 becomes 0.
            quadProgram.v2("uCenter", cx / w * 2f - 1f, cy / h * 2f - 1f);
            quadProgram.v2("uHalf", hw, hh);
            quadProgram.v2("uAspect", w, h);
            quadProgram.f("uAngle", angle);
            quadProgram.f("uAlpha", alpha);
            quad.draw();
        }
        // The default blend function is put back as well as blending disabled, so a later pass
        // that enables blending does not inherit the last layer's factors.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private static void deleteAll(Map<Bitmap, Integer> m) {
        for (int t : m.values()) GLES20.glDeleteTextures(1, new int[]{t}, 0);
    }

    /**
     * Frees every cached texture and GL object and clears triedInit, so the next render loads the
     * shaders again.
     */
    void release() {
        for (Map<Bitmap, Integer> m : textures.values()) deleteAll(m);
        textures.clear();
        if (quadProgram != null) { quadProgram.release(); quadProgram = null; }
        if (meshProgram != null) { meshProgram.release(); meshProgram = null; }
        if (quad != null) { quad.release(); quad = null; }
        mesh.release();
        triedInit = false;
    }
}
