/*
 * Keeps one framebuffer per string key and recreates it only when size or format change, releasing
 * the old one first. If creation fails, the key is left empty and null is returned, so the next
 * call tries again.
 */
package com.bellemex.beauty.gl;

import java.util.HashMap;
import java.util.Map;

/** 按名字缓存渲染目标；尺寸或格式变了才重建。 */
public final class TargetCache {
    private final Map<String, GlFbo> targets = new HashMap<>();

    /** 取或建目标；分配失败返回 null。 */
    public GlFbo get(String key, int w, int h, int internalFormat, int format, int type) {
        GlFbo f = targets.get(key);
        if (f != null && f.width == w && f.height == h && f.internalFormat == internalFormat
                && f.format == format && f.type == type) {
            return f;
        }
        if (f != null) { f.release(); targets.remove(key); }
        f = GlFbo.create(w, h, internalFormat, format, type);
        if (f != null) targets.put(key, f);
        return f;
    }

    public void releaseAll() {
        for (GlFbo f : targets.values()) f.release();
        targets.clear();
    }
}
