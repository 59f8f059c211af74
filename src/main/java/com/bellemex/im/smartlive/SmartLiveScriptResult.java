/*
 * Holds one AI generation result: the text with its character count, the model and token usage,
 * the finish reason, the latency, and any FAQs with an optional warning.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.List;

/** AI 生成结果。 */
@Keep
public class SmartLiveScriptResult {
    public String content;
    public int characterCount;
    @Nullable public String model;
    public int promptTokens;
    public int completionTokens;
    public int totalTokens;
    @Nullable public String finishReason;
    public long latencyMs;
    @Nullable public String faqWarning;
    public List<SmartLiveFAQ> faqs;
}
