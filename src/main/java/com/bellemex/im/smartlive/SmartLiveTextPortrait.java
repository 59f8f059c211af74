/*
 * One text-to-portrait generation job with its description, status and image candidates. The
 * status helpers compare exact lowercase strings, and candidateList gives callers a list that is
 * never null.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/** 文本生成的数字人形象候选结果。 */
@Keep
public final class SmartLiveTextPortrait {
    public long id;
    public long createdAt;
    @Nullable public String description;
    @Nullable public String appearance;
    @Nullable public String status;
    @Nullable public String errorMessage;
    @Nullable public List<Candidate> candidates;

    /**
     * A null status, or one in other letter case, gives false here and in isFailed.
     */
    public boolean isRunning() {
        return "running".equals(status);
    }

    public boolean isFailed() {
        return "failed".equals(status);
    }

    @NonNull
    public List<Candidate> candidateList() {
        // Returns the stored list itself rather than a copy, or an immutable empty list when none
        // was set.
        return candidates == null ? Collections.emptyList() : candidates;
    }

    /** suitable 为 null 时视为可用，只有明确为 false 才不可用。 */
    @Keep
    public static final class Candidate {
        public long fileId;
        @Nullable public String url;
        @Nullable public Boolean suitable;
        @Nullable public String reason;

        /**
         * Calling equals on a constant Boolean is null-safe, so a missing value never gets unboxed
         * and cannot throw.
         */
        public boolean usable() {
            return !Boolean.valueOf(false).equals(suitable);
        }
    }
}
