/*
 * Splits a script into trimmed pieces of at most MAX_RUNES code points and prefers to cut just
 * after sentence punctuation or a newline. Blank input gives an empty list, and pieces that are
 * only whitespace are dropped.
 */
package com.e3d.e3dplayer.im;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SmartLiveScriptSegments {
    static final int MAX_RUNES = 40;

    private SmartLiveScriptSegments() {
    }

    static List<String> split(String script) {
        String value = script.trim();
        if (value.isEmpty()) return Collections.emptyList();
        // Working in code points keeps surrogate pairs such as emoji from being split across
        // segments.
        int[] runes = value.codePoints().toArray();
        List<String> segments = new ArrayList<>((runes.length + MAX_RUNES - 1) / MAX_RUNES);
        int start = 0;
        while (start < runes.length) {
            int end = Math.min(runes.length, start + MAX_RUNES);
            if (end < runes.length) {
                // prefer cutting after a sentence boundary in the second half of the segment
                for (int i = end; i > start + MAX_RUNES / 2; i--) {
                    if (isBoundary(runes[i - 1])) {
                        end = i;
                        break;
                    }
                }
            }
            String segment = new String(runes, start, end - start).trim();
            // A span of only whitespace trims to empty and is skipped, so the list can be shorter
            // than the capacity hint.
            if (!segment.isEmpty()) segments.add(segment);
            start = end;
        }
        return segments;
    }

    private static boolean isBoundary(int codePoint) {
        return codePoint == '。'
                || codePoint == '！'
                || codePoint == '？'
                || codePoint == '；'
                || codePoint == '!'
                || codePoint == '?'
                || codePoint == ';'
                || codePoint == '\n';
    }
}
