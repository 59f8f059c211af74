/*
 * Loads the canonical face mesh once per process from a bundled OBJ asset and exposes per-vertex
 * texture coordinates and a flat triangle index list. get uses double-checked locking around
 * parse. parse reads vertex, texture and face records, binds each vertex to a UV through the faces
 * that use it, and returns null for inconsistent input. The accessors return the stored arrays
 * themselves rather than copies.
 */
package com.bellemex.beauty.face;

import android.content.Context;

import com.bellemex.beauty.gl.GlUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 标准脸模型：每个顶点的 UV 与三角网格，解析自 canonical_face_model.obj。
 */
public final class CanonicalFace {

    private static volatile CanonicalFace instance;

    private final float[] uv;   // length 2*pointCount，v 已上下翻转
    private final int[] tris;   // length 3*triangleCount

    private CanonicalFace(float[] uv, int[] tris) {
        this.uv = uv;
        this.tris = tris;
    }

    public static CanonicalFace get(Context ctx) {
        CanonicalFace r = instance;
        if (r == null) {
            synchronized (CanonicalFace.class) {
                r = instance;
                if (r == null) {
                    // A null parse result is stored as null, so a failed load is retried on the
                    // next call instead of being cached.
                    instance = r = parse(GlUtil.readAsset(ctx, "canonical_face_model.obj"));
                }
            }
        }
        return r;
    }

    static CanonicalFace parse(String src) {
        if (src == null) return null;
        ArrayList<float[]> t = new ArrayList<>();
        ArrayList<int[]> faces = new ArrayList<>();
        // 顶点序号 → 该顶点最后一次在面中绑定的 UV 序号
        HashMap<Integer, Integer> vtOf = new HashMap<>();
        int vCount = 0;
        for (String line : src.split("\n")) {
            // Vertex positions are only counted, not stored, because only their number is needed
            // to size the UV array.
            if (line.startsWith("v ")) {
                vCount++;
            } else if (line.startsWith("vt ")) {
                String[] p = line.trim().split("\\s+");
                t.add(new float[]{Float.parseFloat(p[1]), Float.parseFloat(p[2])});
            } else if (line.startsWith("f ")) {
                String[] p = line.trim().split("\\s+");
                // A face needs at least three vertex references, and only the first three are
                // kept, so a quad adds one triangle. For example, "f 3/5 1/2 2/4" gives triangle
                // {2,0,1} and binds vertex 2 to UV 4, vertex 0 to UV 1 and vertex 1 to UV 3.
                if (p.length < 4) continue;
                int[] tri = new int[3];
                for (int i = 0; i < 3; i++) {
                    String[] idx = p[i + 1].split("/");
                    tri[i] = Integer.parseInt(idx[0]) - 1;
                    if (idx.length > 1 && !idx[1].isEmpty()) {
                        vtOf.put(tri[i], Integer.parseInt(idx[1]) - 1);
                    }
                }
                faces.add(tri);
            }
        }
        float[] uvArr = new float[vCount * 2];
        for (int i = 0; i < vCount; i++) {
            Integer vt = vtOf.get(i);
            // A vertex never bound to a UV, or bound to an index past the last vt record, keeps
            // (0, 0). A bound v of 0.25 is stored as 0.75.
            if (vt != null && vt < t.size()) {
                uvArr[i * 2] = t.get(vt)[0];
                // 纹理 v 上下翻转
                uvArr[i * 2 + 1] = 1f - t.get(vt)[1];
            }
        }
        int[] triArr = new int[faces.size() * 3];
        int maxIdx = -1;
        for (int i = 0; i < faces.size(); i++) {
            triArr[i * 3] = faces.get(i)[0];
            triArr[i * 3 + 1] = faces.get(i)[1];
            triArr[i * 3 + 2] = faces.get(i)[2];
            for (int k = 0; k < 3; k++) maxIdx = Math.max(maxIdx, faces.get(i)[k]);
        }
        // A single face index at or beyond the vertex count makes the whole mesh invalid.
        if (vCount == 0 || t.isEmpty() || faces.isEmpty() || maxIdx >= vCount) return null;
        return new CanonicalFace(uvArr, triArr);
    }

    public float[] uv() { return uv; }

    public int[] tris() { return tris; }

    public int pointCount() { return uv.length / 2; }

    public int triangleCount() { return tris.length / 3; }
}
