/*
 * Loads a zipped photo-avatar bundle and checks it before building a deformable mouth model over a
 * portrait. load reads and size-caps avatar.json and checks the entry names. It then decodes the
 * portrait and mouth-atlas PNGs against their SHA-256 values and hands everything to the private
 * constructor, which rejects any malformed geometry, mesh or calibration. For the animated schema,
 * an Idle object checks per-frame head-pose transforms, and cache copies the verified idle.mp4
 * next to the bundle. At render time, coordinate blends the closed and open mesh by an openness
 * value and frameIndex maps playback time to a transform row; the caller owns both bitmaps and
 * must call recycle.
 */
package com.e3d.e3dplayer.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances come only from load, because the constructor is private and trusts that the bitmaps it
 * receives are already decoded.
 */
final class E3DPhotoAvatarAsset {
    /**
     * Only this schema carries an idle clip; other schemas that the runtime policy accepts load
     * with idle left null.
     */
    static final String SCHEMA = "egg.photo-avatar/v2";

    /**
     * x, y, mouthWidth and mouthHeight give the mouth region in portrait pixels; the atlas holds
     * two mouth-sized cells side by side.
     */
    final String sourceSha256; final int width, height, x, y, mouthWidth, mouthHeight, atlasWidth, atlasHeight; final float feather;
    /**
     * points[0] is the closed state and points[1] the open state, as interleaved x/y values
     * normalized to the mouth region; triangles is a flat list of index triples into the 28
     * points.
     */
    final float[][] points; final int[] triangles; final Bitmap base, atlas; final Idle idle;

    static boolean supportsSchema(String schema) { return E3DPhotoRuntimePolicy.supportsSchema(schema); }
    /**
     * Every check runs before base and atlas are stored, so a rejected bundle throws before any
     * object holds the bitmaps, and load can recycle them.
     */
    private E3DPhotoAvatarAsset(JSONObject root, Bitmap base, Bitmap atlas) throws Exception {
        if (!supportsSchema(root.getString("schema"))) throw new IOException("Unsupported photo avatar schema");
        sourceSha256 = root.getString("sourceSha256");
        // Only 64 lowercase hex characters pass, the same form that hash produces.
        if (!sourceSha256.matches("[0-9a-f]{64}")) throw new IOException("Invalid portrait identity");
        width = root.getInt("width"); height = root.getInt("height");
        if (base.getWidth() != width || base.getHeight() != height) throw new IOException("Portrait dimensions differ");
        JSONArray roi = root.getJSONArray("roi"); if (roi.length() != 4) throw new IOException("Invalid mouth region");
        x = roi.getInt(0); y = roi.getInt(1); mouthWidth = roi.getInt(2); mouthHeight = roi.getInt(3);
        // The region must be at least 32x16 and lie inside the portrait; for a 400-wide portrait
        // and a 100-wide mouth, x may be at most 300, and checking mouthWidth first keeps width -
        // mouthWidth non-negative.
        if (x < 0 || y < 0 || mouthWidth < 32 || mouthHeight < 16
                || mouthWidth > width || mouthHeight > height
                || x > width - mouthWidth || y > height - mouthHeight)
            throw new IOException("Mouth outside portrait");
        atlasWidth = atlas.getWidth(); atlasHeight = atlas.getHeight();
        JSONObject atlasSize = root.getJSONObject("atlas");
        // The atlas must be exactly two mouth cells wide; a 120x60 mouth requires a 240x60 atlas.
        if (atlasWidth != atlasSize.getInt("width") || atlasHeight != atlasSize.getInt("height")
                || atlasWidth != mouthWidth * 2 || atlasHeight != mouthHeight)
            throw new IOException("Invalid mouth atlas");
        feather = (float) root.getDouble("featherPixels");
        // The feather may be at most a quarter of the shorter mouth side; for 120x60 that allows 1
        // to 15 pixels.
        if (!Float.isFinite(feather) || feather < 1f || feather > Math.min(mouthWidth, mouthHeight) / 4f)
            throw new IOException("Invalid feather boundary");
        if (root.getInt("lipPointCount") != 20) throw new IOException("Expected 20 lip landmarks");
        // The states are ordered: index 0 must have openness 0 and index 1 must have openness 1.
        JSONArray raw = root.getJSONArray("states"); if (raw.length() != 2) throw new IOException("Expected closed/open calibration pair");
        // 28 mesh points (20 lip landmarks + 8 fixed boundary points), x/y interleaved, for the closed and open state.
        points = new float[2][56];
        for (int s = 0; s < 2; s++) {
            JSONObject state = raw.getJSONObject(s);
            if (state.getDouble("openness") != s) throw new IOException("Invalid opening axis");
            JSONArray cell = state.getJSONArray("cell");
            // State s must use the atlas cell at x offset mouthWidth * s, so the closed image sits
            // on the left and the open image on the right.
            if (cell.length() != 4 || cell.getInt(0) != mouthWidth * s || cell.getInt(1) != 0
                    || cell.getInt(2) != mouthWidth || cell.getInt(3) != mouthHeight)
                throw new IOException("Invalid atlas cell");
            JSONArray values = state.getJSONArray("points");
            if (values.length() != 56) throw new IOException("Invalid mouth mesh");
            for (int i = 0; i < 56; i++) {
                float value = (float) values.getDouble(i);
                if (!Float.isFinite(value) || value < 0 || value > 1) throw new IOException("Mouth point outside region");
                points[s][i] = value;
            }
            // Values 40 to 55 are mesh points 20 to 27; they must sit on the corners and edge
            // midpoints of the unit square, in this order, within 1e-5 in both states.
            float[] outline = {0,0, .5f,0, 1,0, 1,.5f, 1,1, .5f,1, 0,1, 0,.5f};
            for (int i = 0; i < outline.length; i++)
                if (Math.abs(points[s][i + 40] - outline[i]) > .00001f)
                    throw new IOException("Mouth boundary must remain fixed");
        }
        JSONArray rawTriangles = root.getJSONArray("triangles");
        // 138 indices make 46 triangles.
        if (rawTriangles.length() != 138) throw new IOException("Invalid mouth triangle count");
        triangles = new int[rawTriangles.length()];
        Set<String> triangleKeys = new HashSet<>(); Map<String, Integer> edgeUses = new HashMap<>();
        float[] folds = new float[11];
        for (int i = 0; i < triangles.length; i += 3) {
            int a = rawTriangles.getInt(i), b = rawTriangles.getInt(i + 1), c = rawTriangles.getInt(i + 2);
            if (a < 0 || a >= 28
                    || b < 0 || b >= 28
                    || c < 0 || c >= 28
                    || a == b || b == c || a == c)
                throw new IOException("Invalid mouth triangle index");
            // Sorting makes the key independent of winding, so the same three vertices listed in
            // another order count as a duplicate.
            int[] key = {a, b, c}; Arrays.sort(key);
            if (!triangleKeys.add(key[0] + ":" + key[1] + ":" + key[2])) throw new IOException("Duplicate mouth triangle");
            triangles[i] = a; triangles[i + 1] = b; triangles[i + 2] = c;
            // Each undirected edge use is counted here for the seam checks after the loop.
            int[][] edges = {{a,b}, {b,c}, {c,a}};
            for (int[] edge : edges) {
                String id = edge(edge[0], edge[1]); Integer use = edgeUses.get(id);
                edgeUses.put(id, use == null ? 1 : use + 1);
            }
            // Sample the opening in 10 steps; every triangle must keep its orientation and the areas must sum to the unit region.
            for (int frame = 0; frame <= 10; frame++) {
                float alpha = frame / 10f;
                float ax = coordinate(a, 0, alpha), ay = coordinate(a, 1, alpha);
                // The cross product gives twice the signed area; a value below -1e-6 at any
                // sampled openness means a triangle has flipped against the winding the others
                // share.
                float signed = (coordinate(b, 0, alpha) - ax) * (coordinate(c, 1, alpha) - ay);
                signed -= (coordinate(b, 1, alpha) - ay) * (coordinate(c, 0, alpha) - ax);
                if (signed < -1e-6f) throw new IOException("Mouth mesh folds during opening");
                folds[frame] += signed * .5f;
            }
        }
        // Non-flipped triangles over the unit square total exactly 1, so a larger sum means
        // overlap and a smaller one means a gap, at any of the 11 frames.
        for (float area : folds) if (Math.abs(area - 1f) > .0001f) throw new IOException("Mouth mesh does not cover its region");
        // The outer ring links boundary points 20→21→…→27 and back to 20.
        Set<String> outer = new HashSet<>();
        for (int i = 20; i < 28; i++)
            outer.add(edge(i, i == 27 ? 20 : i + 1));
        // Ring edges must belong to exactly one triangle and every other edge to exactly two,
        // which makes the mesh a closed sheet with no holes or flaps.
        for (Map.Entry<String, Integer> edge : edgeUses.entrySet())
            if (edge.getValue() != (outer.contains(edge.getKey()) ? 1 : 2)) throw new IOException("Mouth mesh has an open seam");
        for (String edge : outer) if (!edgeUses.containsKey(edge)) throw new IOException("Mouth boundary is incomplete");
        // Points 0–11 and 12–19 form two closed loops; each loop edge must be a mesh edge, so no
        // triangle crosses a loop.
        int[] contours = {0, 12};
        for (int start : contours) {
            int end = start == 0 ? 12 : 20;
            for (int i = start; i < end; i++) {
                String edge = edge(i, i == end - 1 ? start : i + 1);
                if (!edgeUses.containsKey(edge)) throw new IOException("Mouth mesh cuts across a lip contour");
            }
        }
        // Idle reads the region and portrait size through this, so it must run after those fields
        // are set.
        idle = SCHEMA.equals(root.getString("schema")) ? new Idle(root.getJSONObject("idle"), this) : null;
        this.base = base; this.atlas = atlas;
    }
    /**
     * The value is a linear blend, not clamped; with closed 0.4, open 0.6 and openness 0.5 it
     * returns 0.5.
     */
    float coordinate(int index, int axis, float openness) {
        int at = index * 2 + axis; float closed = points[0][at];
        return closed + (points[1][at] - closed) * openness;
    }
    /**
     * Ordering the pair makes 3:7 and 7:3 the same key.
     */
    private static String edge(int a, int b) { return Math.min(a, b) + ":" + Math.max(a, b); }

    static E3DPhotoAvatarAsset load(File bundle) throws IOException {
        // 31457280 bytes is 30 MiB.
        if (bundle.length() > 31457280L)
            throw new IOException("Photo bundle exceeds mobile limit");
        Bitmap base = null, atlas = null;
        try (ZipFile zip = new ZipFile(bundle)) {
            // avatar.json is capped at 192 KiB before parsing.
            JSONObject root = new JSONObject(new String(read(zip, "avatar.json", 192 * 1024), StandardCharsets.UTF_8));
            String schema = root.getString("schema");
            if (!supportsSchema(schema)) throw new IOException("Unsupported photo avatar schema");
            boolean animated = SCHEMA.equals(schema);
            Set<String> names = new HashSet<>();
            // Duplicate names are rejected, and only the listed names are allowed; idle.mp4 is
            // allowed only for the animated schema.
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (!names.add(name) || (!name.equals("avatar.json") && !name.equals("portrait.png")
                        && !name.equals("mouth.png") && (!animated || !name.equals("idle.mp4"))))
                    throw new IOException("Unexpected photo asset entry");
            }
            // Together with the allow-list, the count requires every expected entry to be present:
            // three, or four when animated.
            if (names.size() != (animated ? 4 : 3))
                throw new IOException("Incomplete photo asset");
            base = texture(zip, root.getJSONObject("base"), "portrait.png");
            atlas = texture(zip, root.getJSONObject("atlas"), "mouth.png");
            E3DPhotoAvatarAsset avatar = new E3DPhotoAvatarAsset(root, base, atlas);
            // The clip is cached only after the whole asset is valid, in the bundle's own
            // directory.
            if (avatar.idle != null) avatar.idle.cache(zip, bundle.getAbsoluteFile().getParentFile());
            return avatar;
        } catch (Exception e) {
            if (base != null) base.recycle();
            if (atlas != null) atlas.recycle();
            throw new IOException("照片人物素材无效：" + e.getMessage(), e);
        }
    }
    /**
     * After this call, the bitmaps in base and atlas can no longer be drawn.
     */
    void recycle() { base.recycle(); atlas.recycle(); }

    static final class Idle {
        /** Per-frame 2x3 affine transforms: {a, b, tx, c, d, ty}. */
        final float[][] transforms; final int frames; final float fps; final long durationUs; final String sha256; File file;
        /**
         * The clip must name idle.mp4, belong to the same portrait hash and be marked
         * scriptIndependent.
         */
        Idle(JSONObject value, E3DPhotoAvatarAsset source) throws Exception {
            if (!"idle.mp4".equals(value.getString("entry")) || !source.sourceSha256.equals(value.getString("sourceSha256"))
                    || !value.getBoolean("scriptIndependent"))
                throw new IOException("Idle belongs to another portrait");
            sha256 = value.getString("sha256");
            if (!sha256.matches("[0-9a-f]{64}")) throw new IOException("Invalid idle checksum");
            frames = value.getInt("frames"); fps = (float) value.getDouble("fps"); durationUs = value.getLong("durationUs");
            // The duration must match frames/fps within 1 ms; for 60 frames at 30 fps it must be
            // 2,000,000 µs ± 1,000.
            if (frames < 2 || frames > 900 || !Float.isFinite(fps)
                    || fps < 15f || fps > 30f
                    || Math.abs(durationUs - Math.round((double) frames / fps * 1_000_000d)) > 1_000)
                throw new IOException("Invalid idle timeline");
            JSONArray array = value.getJSONArray("transforms");
            if (array.length() != frames) throw new IOException("Idle tracking frame count differs");
            transforms = new float[frames][6];
            for (int frame = 0; frame < frames; frame++) {
                JSONArray row = array.getJSONArray(frame);
                if (row.length() != 6) throw new IOException("Invalid idle transform");
                for (int i = 0; i < 6; i++)
                    if (!Float.isFinite(transforms[frame][i] = (float) row.getDouble(i)))
                        throw new IOException("Non-finite idle transform");
                // Each row must be a similarity transform (a equals d and b equals -c), with scale
                // sqrt(a²+c²) between 0.85 and 1.15 and rotation atan2(c, a) within ±10°.
                float scale = (float) Math.hypot(transforms[frame][0], transforms[frame][3]);
                if (scale < 0.85f
                        || scale > 1.15f
                        || Math.abs(transforms[frame][0] - transforms[frame][4])
                            > 0.0001f
                        || Math.abs(transforms[frame][1] + transforms[frame][3])
                            > 0.0001f
                        || Math.abs(Math.atan2(transforms[frame][3],
                            transforms[frame][0])) > Math.toRadians(10.0))
                    throw new IOException("Idle head pose exceeds safe tracking range");
                // All four corner pixels of the mouth region, ending at x+mouthWidth-1, must map
                // inside the portrait on every frame.
                for (float px : new float[] {source.x, source.x + source.mouthWidth - 1})
                    for (float py : new float[] {source.y, source.y + source.mouthHeight - 1}) {
                        float mx = transforms[frame][0] * px + transforms[frame][1] * py + transforms[frame][2];
                        float my = transforms[frame][3] * px + transforms[frame][4] * py + transforms[frame][5];
                        if (mx < 0 || my < 0 || mx >= source.width || my >= source.height)
                            throw new IOException("Idle mouth leaves portrait");
                    }
            }
        }
        /**
         * The index is rounded and clamped; at 25 fps, 1,020,000 µs gives 25.5 and rounds to 26,
         * and times past the end return frames-1.
         */
        int frameIndex(long timeUs) { return Math.max(0, Math.min(frames - 1, (int) Math.round(timeUs * fps / 1_000_000d))); }
        /**
         * The zipped bytes are verified first, and the file name contains their hash, so an
         * existing file is kept if its length and rehash match.
         */
        void cache(ZipFile zip, File directory) throws Exception {
            byte[] video = read(zip, "idle.mp4", 12 * 1024 * 1024);
            if (!sha256.equals(hash(video))) throw new IOException("Idle video checksum differs");
            file = new File(directory, "photo-idle-" + sha256 + ".mp4");
            if (file.isFile() && file.length() == video.length
                    && sha256.equals(hash(Files.readAllBytes(file.toPath())))) return;
            // Writing a temporary file in the same directory and then moving it means the final
            // name only ever holds the full content; finally removes the temporary file if the
            // move did not happen.
            File temporary = File.createTempFile("photo-idle-", ".part", directory);
            try {
                Files.write(temporary.toPath(), video);
                Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            } finally {
                if (temporary.exists()) temporary.delete();
            }
        }
    }

    /**
     * The output is lowercase hex, two digits per byte, matching the sha256 fields in the JSON.
     */
    private static String hash(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
            out.append(String.format(Locale.US, "%02x", b & 255));
        return out.toString();
    }
    /**
     * The texture must match its declared entry name and checksum before it is decoded.
     */
    private static Bitmap texture(ZipFile zip, JSONObject value, String expected) throws Exception {
        if (!expected.equals(value.getString("entry"))) throw new IOException("Unexpected texture entry");
        byte[] bytes = read(zip, expected, 12 * 1024 * 1024);
        StringBuilder digest = new StringBuilder();
        for (byte part : MessageDigest.getInstance("SHA-256").digest(bytes))
            digest.append(String.format(Locale.US, "%02x", part & 255));
        if (!digest.toString().equals(value.getString("sha256"))) throw new IOException("Texture checksum differs");
        // A bounds-only pass rejects images larger than 2048 pixels on a side, or unreadable ones,
        // before allocating any pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 2048
                || bounds.outHeight > 2048)
            throw new IOException("Texture dimensions exceed mobile limit");
        bounds.inJustDecodeBounds = false; bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bitmap == null) throw new IOException("Cannot decode texture");
        return bitmap;
    }
    /**
     * getSize may report -1 when the size is unknown, so the limit is also enforced while
     * streaming.
     */
    private static byte[] read(ZipFile zip, String name, int max) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null || entry.isDirectory() || entry.getSize() > max) throw new IOException("Asset entry missing or oversized");
        try (InputStream in = zip.getInputStream(entry); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8 * 1024]; for (int n; (n = in.read(buf)) != -1; ) {
                // Comparing against max - n avoids overflowing out.size() + n.
                if (out.size() > max - n) throw new IOException("Expanded asset exceeds limit");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
