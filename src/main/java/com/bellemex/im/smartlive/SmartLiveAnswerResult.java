/*
 * Result of a smart live answer: the text, voice settings, model, cache flag and latency, plus the
 * reply comment and a total.
 */
package com.bellemex.im.smartlive;

import com.bellemex.im.rest.ApiDtos;

public class SmartLiveAnswerResult {
    public String answer;
    public String voiceType;
    public String voiceMode;
    public long voiceCloneId;
    public String model;
    public boolean cached;
    public long latencyMs;
    public long replyCommentId;
    public ApiDtos.LiveCommentItem comment;
    public int total;
}
