/*
 * Turns a line of text into a timeline of per-character mouth shapes for lip sync. reset splits
 * the playback duration among the characters in proportion to a weight, so pauses and line breaks
 * last longer than letters. sample maps elapsed time to the character under the playhead, turns
 * that character into one vowel viseme from its pinyin or its own letter, and scales the weights
 * by the current speech level. sample fills and returns one shared Sample, so callers must read it
 * before the next call.
 */
package com.e3d.e3dplayer.im;

import com.github.promeg.pinyinhelper.Pinyin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class E3DVisemeTimeline {
    /**
     * The order matters because sample writes by index: slot 0 is the jaw, and slots 1 to 5 are
     * the vowel shapes that visemeFor returns.
     */
    static final String[] SHAPES = {
            "jawOpen",
            "viseme_A",
            "viseme_E",
            "viseme_I",
            "viseme_O",
            "viseme_U"
    };

    private static final float VISEME_WEIGHT = 0.80f;
    private static final float JAW_OPEN_WEIGHT = 0.35f;

    private final List<Unit> units = new ArrayList<>();
    private final Sample reusable = new Sample();
    private long durationMs = 1L;

    void reset(String text, long durationMillis) {
        units.clear();
        // Clamped to at least 1 so the division in sample can never be by zero.
        durationMs = Math.max(1L, durationMillis);
        if (text.isEmpty()) return;

        float total = 0f;
        for (int i = 0; i < text.length(); ++i) total += unitWeight(text.charAt(i));
        if (total <= 0f) return;

        float cursor = 0f;
        for (int i = 0; i < text.length(); ++i) {
            char value = text.charAt(i);
            // Each unit covers its share of the total weight; for "ni hao" the weights are
            // 1,1,2.1,1,1,1 with a total of 7.1, so the space spans about 0.282 to 0.577.
            float start = cursor / total;
            cursor += unitWeight(value);
            units.add(new Unit(value, start, cursor / total));
        }
    }

    Sample sample(long playedMs, boolean active, float ttsLevel) {
        reusable.clear();
        // A level that is not finite, or is at or below 0.015, returns the cleared sample with all
        // weights zero and speaking false.
        if (!active || units.isEmpty() || !Float.isFinite(ttsLevel) || ttsLevel <= 0.015f) return reusable;

        // Capped just below 1 so that progress falls inside the last unit, whose end is exactly 1;
        // if no unit matches, the index defaults to the last one.
        float progress = Math.max(0f, Math.min(0.99999f, playedMs / (float) durationMs));
        int index = units.size() - 1;
        for (int i = 0; i < units.size(); ++i) {
            if (progress < units.get(i).end) {
                index = i;
                break;
            }
        }
        Unit current = units.get(index);
        // On a pause the mouth holds the nearest non-pause neighbour, preferring the earlier one;
        // text made only of pauses returns the cleared sample.
        if (isPause(current.value)) {
            int previous = index - 1;
            int next = index + 1;
            while (previous >= 0 && isPause(units.get(previous).value)) --previous;
            while (next < units.size() && isPause(units.get(next).value)) ++next;
            if (previous >= 0) current = units.get(previous);
            else if (next < units.size()) current = units.get(next);
            else return reusable;
        }

        float level = Math.min(1f, ttsLevel);
        reusable.weights[0] = JAW_OPEN_WEIGHT * level;
        // visemeFor never returns 0, so the vowel weight never overwrites the jaw weight.
        reusable.weights[visemeFor(current.value)] = VISEME_WEIGHT * level;
        reusable.speaking = true;
        return reusable;
    }

    private static float unitWeight(char value) {
        if (value == '\n' || value == '\r') return 2.80f;
        return isPause(value) ? 2.10f : 1.00f;
    }

    private static boolean isPause(char value) {
        return Character.isWhitespace(value) || "，。！？；：,.!?;:、…—".indexOf(value) >= 0;
    }

    private static int visemeFor(char value) {
        String text = Pinyin.isChinese(value)
                ? Pinyin.toPinyin(value).toLowerCase(Locale.US)
                : String.valueOf(Character.toLowerCase(value));
        // Scanning from the end picks the last vowel, so pinyin "xiao" gives 'o' and index 4; text
        // with no listed vowel falls back to 2.
        for (int i = text.length() - 1; i >= 0; --i) {
            char vowel = text.charAt(i);
            if (vowel == 'a') return 1;
            if (vowel == 'e') return 2;
            if (vowel == 'i' || vowel == 'y') return 3;
            if (vowel == 'o') return 4;
            if (vowel == 'u' || vowel == 'v') return 5;
        }
        return 2;
    }

    private static final class Unit {
        final char value;
        final float start;
        final float end;

        Unit(char value, float start, float end) {
            this.value = value;
            this.start = start;
            this.end = end;
        }
    }

    static final class Sample {
        final float[] weights = new float[SHAPES.length];
        boolean speaking;

        void clear() {
            for (int i = 0; i < weights.length; ++i) weights[i] = 0f;
            speaking = false;
        }
    }
}
