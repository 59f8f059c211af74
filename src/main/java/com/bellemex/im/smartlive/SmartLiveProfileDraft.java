/*
 * Mutable request body for creating or updating a profile through SmartLiveManager.create and
 * update. The constructor fills Chinese-language defaults for audience, script style, welcome and
 * Q&A settings, and turns welcome greetings and auto-answering on. Chained setters keep paired
 * fields consistent: choosing a preset avatar clears the uploaded portrait and the other way
 * round, and choosing a preset voice clears the clone id and the other way round.
 */
package com.bellemex.im.smartlive;

import java.util.ArrayList;
import java.util.List;

/** Draft for creating/updating a reusable digital human profile. */
public final class SmartLiveProfileDraft {
    public String name;
    public String audience;
    public long sourceImageFileId;
    public long digitalHumanPresetId;
    public String voiceType;
    public String voiceMode;
    public long voiceCloneId;
    public String scriptSubject;
    public String scriptStyle;
    public String scriptContent;
    /**
     * A boxed Boolean, unlike qaEnabled, so it can hold null as well as true or false.
     */
    public Boolean welcomeEnabled;
    public String welcomeTemplate;
    public int welcomeCooldownSeconds;
    public boolean qaEnabled;
    public String qaKnowledge;
    public String qaStyle;
    public int qaReplyMaxChars;
    public Boolean autoAnswerQuestions;
    public int answerCooldownSeconds;
    public List<SmartLiveProduct> products;
    public String status;

    public SmartLiveProfileDraft(String name) {
        this.name = name;
        // Default values for the tuning fields.
        this.audience = "普通直播观众";
        this.scriptStyle = "专业自然";
        this.voiceMode = "preset";
        this.welcomeEnabled = true;
        // The default template contains a {name} placeholder; viewerWelcome replaces the whole
        // template, placeholder included.
        this.welcomeTemplate = "欢迎{name}来到直播间，很高兴见到你。";
        this.welcomeCooldownSeconds = 5;
        this.qaStyle = "简洁、友好、口语化";
        this.qaReplyMaxChars = 120;
        this.autoAnswerQuestions = true;
        this.answerCooldownSeconds = 5;
        this.status = "active";
    }

    public SmartLiveProfileDraft products(List<SmartLiveProduct> products) {
        // The list is copied, so later changes to the caller's list do not reach the draft; a null
        // argument throws.
        this.products = new ArrayList<>(products);
        return this;
    }

    /** A preset digital-human avatar; clears any uploaded portrait. */
    public SmartLiveProfileDraft presetAvatar(long presetId) {
        // Negative ids are clamped to zero, e.g. -5 becomes 0, which the profile treats as no
        // preset avatar.
        this.digitalHumanPresetId = Math.max(0, presetId);
        this.sourceImageFileId = 0;
        return this;
    }

    /** An uploaded portrait; clears any preset avatar. */
    public SmartLiveProfileDraft uploadedPortrait(long sourceImageFileId) {
        this.sourceImageFileId = Math.max(0, sourceImageFileId);
        this.digitalHumanPresetId = 0;
        return this;
    }

    public SmartLiveProfileDraft script(String subject, String content) {
        this.scriptSubject = subject;
        this.scriptContent = content;
        return this;
    }

    public SmartLiveProfileDraft presetVoice(String voiceType) {
        this.voiceMode = "preset";
        this.voiceType = voiceType;
        this.voiceCloneId = 0;
        return this;
    }

    /**
     * The clone id is clamped to zero or above, and voiceType is nulled, so a draft never carries
     * both a preset voice and a clone.
     */
    public SmartLiveProfileDraft clonedVoice(long voiceCloneId) {
        this.voiceMode = "clone";
        this.voiceCloneId = Math.max(0, voiceCloneId);
        this.voiceType = null;
        return this;
    }

    public SmartLiveProfileDraft viewerWelcome(boolean enabled, String template) {
        this.welcomeEnabled = enabled;
        this.welcomeTemplate = template;
        return this;
    }

    /**
     * Only qaEnabled changes here; SmartLiveQuestionQueue accepts questions only when both
     * qaEnabled and autoAnswerQuestions are true.
     */
    public SmartLiveProfileDraft questionAnswering(boolean enabled, String knowledge) {
        this.qaEnabled = enabled;
        this.qaKnowledge = knowledge;
        return this;
    }
}
