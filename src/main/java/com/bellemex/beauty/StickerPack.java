package com.bellemex.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sticker pack loaded from either APK assets or an on-disk directory.
 *
 * <p>Layout (shared by both backends):
 * <pre>
 *   &lt;root&gt;/manifest.json
 *   &lt;root&gt;/frames/0.png ...            // single-layer pack
 *   &lt;root&gt;/frames/&lt;frames&gt;/0.png ...   // multi-layer pack, one dir per layer
 * </pre>
 *
 * <p>Manifest (all keys optional):
 * <pre>{@code
 * {
 *   "id": "tiger_hat",
 *   "trigger": "none",
 *   "layers": [
 *     { "anchor": [13], "scale": 1.5, "offset": [0, 0], "fps": 12,
 *       "loop": true, "blend": "normal" },
 *     { "anchor": [1], "scale": 0.5, "offset": [0, -40], "blend": "multiply" }
 *   ]
 * }
 * }</pre>
 *
 * <p>One frame per layer is a static picture; several frames animate at the
 * layer's {@code fps} (0 means no animation).
 */
public final class StickerPack {
    public final String id;
    public final String name;
    /** Trigger name; defaults to "none". */
    public final String trigger;
    public final List<Layer> layers;

    private StickerPack(String id, String name, String trigger, List<Layer> layers) {
        this.id = id;
        this.name = name;
        this.trigger = trigger;
        this.layers = layers;
    }

    /** @return a populated pack, or null if the directory is missing/invalid. */
    public static StickerPack load(Context context, String dir) {
        try {
            // "asset://x/y" resolves through AssetManager, anything else is a
            // filesystem path.
            boolean asset = dir.startsWith("asset://");
            String root = asset ? dir.substring("asset://".length()) : dir;
            String json = readAll(context, asset, root + "/manifest.json");
            // A missing or unreadable manifest yields null.
            if (json == null) return null;
            JSONObject manifest = new JSONObject(json);
            List<Layer> layers = new ArrayList<>();
            JSONArray arr = manifest.optJSONArray("layers");
            // Without a "layers" array, the manifest itself is the one layer and its frames come
            // from root/frames.
            if (arr == null) {
                // Single-layer shorthand: anchor/scale/offset at top level.
                Layer l = parseLayer(context, asset, root, manifest,
                        "frames");
                if (l != null) layers.add(l);
            } else {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject layer = arr.getJSONObject(i);
                    Layer l = parseLayer(context, asset, root, layer,
                            "frames/" + layer.optString("frames", String.valueOf(i)));
                    if (l != null) layers.add(l);
                }
            }
            // A pack with no usable layer is rejected as null, never returned empty.
            if (layers.isEmpty()) return null;
            return new StickerPack(
                    manifest.optString("id", new java.io.File(root).getName()),
                    manifest.optString("name", ""),
                    manifest.optString("trigger", "none"), layers);
        } catch (Exception e) {
            // Any parse or I/O exception is logged and turned into null, so callers only check for
            // null.
            android.util.Log.w("StickerPack", "load failed: " + dir + " " + e);
            return null;
        }
    }

    private static Layer parseLayer(Context context,
            boolean asset, String root, JSONObject spec, String framesDir)
            throws Exception {
        // Type defaults to "point". A point layer without anchors is skipped; other types may have
        // no anchors.
        String type = spec.optString("type", "point");
        JSONArray anchorArr = spec.optJSONArray("anchor");
        int[] anchor = new int[anchorArr == null ? 0 : anchorArr.length()];
        for (int i = 0; i < anchor.length; i++) anchor[i] = anchorArr.getInt(i);
        if ("point".equals(type) && anchor.length == 0) return null;
        // A layer is a directory of PNGs; filename order = frame order.
        List<Bitmap> frames = new ArrayList<>();
        String dir = root + "/" + framesDir;
        String[] entries = listFrames(context, asset, dir);
        for (int i = 0; i < entries.length; i++) {
            Bitmap bmp = decode(context, asset, dir + "/" + entries[i]);
            // Files that fail to decode are dropped, so the remaining frames play back to back.
            if (bmp != null) frames.add(bmp);
        }
        // valid decodes only
        if (frames.isEmpty()) return null;
        JSONArray off = spec.optJSONArray("offset");
        // The offset applies only when exactly two numbers are given; otherwise both components
        // are 0.
        boolean hasOff = off != null && off.length() == 2;
        return new Layer(type, anchor,
                (float) spec.optDouble("scale", 1.0),
                hasOff ? (float) off.getDouble(0) : 0f,
                hasOff ? (float) off.getDouble(1) : 0f,
                spec.optInt("fps", 0),
                spec.optBoolean("loop", true),
                spec.optString("blend", "normal"), frames);
    }

    private static String readAll(Context c, boolean asset, String path) {
        try {
            InputStream in = asset ? c.getAssets().open(path)
                    : new java.io.FileInputStream(path);
            try (InputStream s = in) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads until read() stops returning bytes, which at end of stream is -1.
                for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
                return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Sorted PNG names so files named 0.png, 1.png, ... play in order. */
    private static String[] listFrames(Context c, boolean asset, String dir)
            throws Exception {
        String[] names;
        if (asset) {
            names = c.getAssets().list(dir);
        } else {
            java.io.File[] files = new java.io.File(dir).listFiles();
            names = new String[files == null ? 0 : files.length];
            for (int i = 0; i < names.length; i++) names[i] = files[i].getName();
        }
        // AssetManager.list may return null, and a missing directory gives no files; both become
        // an empty list.
        if (names == null) return new String[0];
        java.util.List<String> pngs = new java.util.ArrayList<>();
        // Only names ending in lowercase ".png" count as frames.
        for (String n : names) if (n.endsWith(".png")) pngs.add(n);
        String[] sorted = pngs.toArray(new String[0]);
        // Names compare as strings, so "10.png" sorts before "2.png". Zero-padded names keep
        // numeric order.
        java.util.Arrays.sort(sorted);
        return sorted;
    }

    private static Bitmap decode(Context c, boolean asset, String path) {
        try {
            InputStream in = asset ? c.getAssets().open(path)
                    : new java.io.FileInputStream(path);
            try (InputStream s = in) {
                return BitmapFactory.decodeStream(s);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One anchored layer of a sticker pack.
     */
    public static final class Layer {
        public final String type;
        public final int[] anchor;
        public final float scale;
        public final float offsetX, offsetY;
        public final int fps;
        public final boolean loop;
        /** "normal" or "multiply"; unknown values fall back to "normal". */
        public final String blend;
        public final List<Bitmap> frames;

        Layer(String type, int[] anchor, float scale, float offsetX,
                float offsetY, int fps, boolean loop, String blend,
                List<Bitmap> frames) {
            this.type = type;
            this.anchor = anchor;
            this.scale = scale;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.fps = fps;
            this.loop = loop;
            // Anything other than exactly "multiply", including null, is stored as "normal".
            this.blend = "multiply".equals(blend) ? "multiply" : "normal";
            this.frames = frames;
        }

        /** Frame index for a time in milliseconds: pure math, no state. */
        public int frameAt(long tick) {
            // A single frame, or fps of 0 or less, always shows frame 0.
            if (frames.size() <= 1 || fps <= 0) return 0;
            // At fps 12 and tick 2500, idx is 30. With 8 frames, a looping layer shows 30 % 8 = 6
            // and a non-looping one holds the last frame, 7.
            long idx = tick * fps / 1000;
            // For non-negative ticks the result is below frames.size(), so the int cast loses
            // nothing.
            return (int) (loop ? idx % frames.size() : Math.min(idx, frames.size() - 1));
        }
    }
}
