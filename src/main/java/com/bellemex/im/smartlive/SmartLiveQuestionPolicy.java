/*
 * Stateless heuristic for deciding whether a comment is a question. It trims and lowercases the
 * text and rejects lengths outside 2 to 500. It then accepts a trailing ASCII or full-width
 * question mark, or any listed keyword appearing anywhere in the text.
 */
package com.bellemex.im.smartlive;

import java.util.Locale;

/** Deterministic local question gate. */
public final class SmartLiveQuestionPolicy {
    private static final String[] QUESTION_WORDS = {
            "吗", "么", "什么", "怎么", "怎样", "如何", "为什么", "多少", "哪里", "哪儿",
            "哪个", "能不能", "可以不", "是否", "有没有", "几号", "多久", "多少钱", "价格"
    };

    private SmartLiveQuestionPolicy() {
    }

    public static boolean looksLikeQuestion(String text) {
        if (text == null) return false;
        String normalized = text.trim().toLowerCase(Locale.ROOT);
        // After trimming, a one-character comment or one longer than 500 characters is never
        // treated as a question.
        if (normalized.length() < 2 || normalized.length() > 500) return false;
        if (normalized.endsWith("?") || normalized.endsWith("？")) return true;
        for (String word : QUESTION_WORDS) {
            // This is a plain substring test, so a keyword inside a longer word also counts.
            if (normalized.contains(word)) return true;
        }
        return false;
    }
}
