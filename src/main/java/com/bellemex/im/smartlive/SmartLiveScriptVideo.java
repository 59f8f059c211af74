/*
 * Describes the render state of a script video. Its status is one of the four string constants,
 * and file details are filled in once a video exists.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/** 口播视频状态。 */
@Keep
public final class SmartLiveScriptVideo {
    public static final String STATUS_ABSENT = "absent";
    public static final String STATUS_RENDERING = "rendering";
    public static final String STATUS_READY = "ready";
    public static final String STATUS_FAILED = "failed";

    public long profileId;
    @Nullable public String status;
    public int progress;
    @Nullable public String message;
    @Nullable public String url;
    public long fileId;
    @Nullable public String mimeType;
    public long bytes;
    public int durationMs;
    public long expiresAt;

    /**
     * True only when status is exactly "ready" and url holds non-blank text, so a null status or a
     * url of only spaces gives false.
     */
    public boolean isReady() {
        return STATUS_READY.equals(status) && url != null && !url.trim().isEmpty();
    }
}
