/*
 * Server-side digital human profile with public, mutable fields filled from responses. Small
 * predicates turn raw ids and status strings into booleans for callers. Ids of zero or below mean
 * "not set", and some string checks ignore case while others do not.
 */
package com.bellemex.im.smartlive;

import java.util.Collections;
import java.util.List;

public class SmartLiveProfile {
    public long id;
    public String name;
    public String audience;
    public long sourceImageFileId;
    public String sourceImageUrl;
    public String avatarCoverUrl;
    public String avatarPreviewVideoUrl;
    public String avatarName;
    public String avatarModelUrl;
    public String avatarModelVersion;
    public String avatarModelFormat;
    public String avatarAssetSchema;
    public String avatarType;
    public boolean avatarLiveReady;
    public SmartLiveAvatarCapabilities avatarCapabilities;
    public long digitalHumanPresetId;
    public String voiceType;
    public String voiceMode;
    public long voiceCloneId;
    public String voiceCloneName;
    public String voiceCloneStatus;
    public boolean voiceReady;
    public String scriptSubject;
    public String scriptStyle;
    public String scriptContent;
    public String scriptStatus;
    public String scriptError;
    public boolean welcomeEnabled;
    public String welcomeTemplate;
    public int welcomeCooldownSeconds;
    public boolean qaEnabled;
    public String qaKnowledge;
    public String qaStyle;
    public int qaReplyMaxChars;
    public boolean autoAnswerQuestions;
    public int answerCooldownSeconds;
    public List<SmartLiveProduct> products;
    public String sourceKey;
    public String status;
    public long createdAt;
    public long updatedAt;

    public boolean hasSource() {
        return sourceKey != null && !sourceKey.isEmpty();
    }

    /**
     * An exact, case-sensitive match, unlike isActive and usesClonedVoice, which ignore case.
     */
    public boolean isScriptGenerating() {
        return "generating".equals(scriptStatus);
    }

    public boolean isScriptFailed() {
        return "failed".equals(scriptStatus);
    }

    /**
     * A null list comes back as an immutable empty list; otherwise the field's own list is
     * returned, not a copy, so changes to it change this profile.
     */
    public List<SmartLiveProduct> productList() {
        return products == null ? Collections.emptyList() : products;
    }

    /**
     * A file id of zero or below counts as no uploaded portrait, which matches the draft's
     * clamping of negative ids to zero.
     */
    public boolean usesUploadedPortrait() {
        return sourceImageFileId > 0;
    }

    public boolean usesPresetAvatar() {
        return digitalHumanPresetId > 0;
    }

    public boolean usesRealtimeAvatar() {
        // Requires a live-ready avatar with a non-blank model URL.
        return avatarLiveReady && avatarModelUrl != null && !avatarModelUrl.trim().isEmpty();
    }

    /**
     * Matches the "clone" mode that SmartLiveProfileDraft.clonedVoice sets, ignoring case.
     */
    public boolean usesClonedVoice() {
        return "clone".equalsIgnoreCase(voiceMode);
    }

    public boolean isActive() {
        return "active".equalsIgnoreCase(status);
    }

    /** Prefer the source image; fall back to the avatar cover. */
    public String bestAvatarImageUrl() {
        // Empty strings are skipped just like nulls, and null is returned when neither image URL
        // is present.
        if (sourceImageUrl != null && !sourceImageUrl.isEmpty()) return sourceImageUrl;
        if (avatarCoverUrl != null && !avatarCoverUrl.isEmpty()) return avatarCoverUrl;
        return null;
    }
}
