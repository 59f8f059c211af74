package com.e3d.e3dplayer.im;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Decides whether a photo avatar (.eggphoto) may drive a live stream on the phone, and checks a
 * downloaded bundle against the server's SHA-256.
 */
final class E3DPhotoRuntimePolicy {
    private E3DPhotoRuntimePolicy() {}

    /** The current schema carries idle motion; the earlier one loads without it. */
    static boolean supportsSchema(String schema) {
        return E3DPhotoAvatarAsset.SCHEMA.equals(schema) || "egg.photo-avatar/v1".equals(schema);
    }

    /**
     * A photo2d model with a supported schema and a model URL renders on the phone once the
     * server marks it mobile-ready; a formal live also needs liveReady, which a test build may skip.
     */
    static boolean canRender(String format, String schema, String modelUrl,
                             boolean liveReady, boolean mobileReady, boolean testBuild) {
        if (!"photo2d".equalsIgnoreCase(format) || !supportsSchema(schema)
                || modelUrl == null || modelUrl.trim().isEmpty() || !mobileReady) {
            return false;
        }
        return liveReady || testBuild;
    }

    /** False when the expected value is missing or malformed, or the file cannot be read. */
    static boolean matchesChecksum(File file, String sha256) {
        if (sha256 == null || !sha256.toLowerCase(Locale.US).matches("[0-9a-f]{64}")) return false;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            StringBuilder out = new StringBuilder();
            for (byte b : digest.digest()) out.append(String.format(Locale.US, "%02x", b & 255));
            return out.toString().equalsIgnoreCase(sha256);
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            return false;
        }
    }
}
