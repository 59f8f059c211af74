/*
 * An immutable entry in the speaking queue. Kind marks script, welcome, answer or manual text, and
 * the optional ids point to the source comment and the user being replied to.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/** 进入口播队列的一段文本。 */
@Keep
public final class SmartLiveUtterance {
    public enum Kind { SCRIPT, WELCOME, ANSWER, MANUAL }

    @NonNull public final String id;
    @NonNull public final Kind kind;
    @NonNull public final String text;
    @Nullable public final String sourceCommentId;
    @Nullable public final String replyToUid;
    public final long createdAt;

    public SmartLiveUtterance(@NonNull Kind kind, @NonNull String text,
                              @Nullable String sourceCommentId,
                              @Nullable String replyToUid) {
        // Fills in a random UUID string as the id and the current wall-clock millis as createdAt,
        // so two calls with the same text still get different ids.
        this(UUID.randomUUID().toString(), kind, text, sourceCommentId,
                replyToUid, System.currentTimeMillis());
    }

    /**
     * Takes id and createdAt from the caller unchanged, with no checks on either.
     */
    public SmartLiveUtterance(@NonNull String id, @NonNull Kind kind,
                              @NonNull String text,
                              @Nullable String sourceCommentId,
                              @Nullable String replyToUid,
                              long createdAt) {
        this.id = id;
        this.kind = kind;
        this.text = text;
        this.sourceCommentId = sourceCommentId;
        this.replyToUid = replyToUid;
        this.createdAt = createdAt;
    }
}
