// Stand-in for TinyPinyin's Pinyin (com.github.promeg.pinyinhelper), which no registry serves:
// a Chinese character becomes its pinyin in upper case without tone marks, through the platform's
// ICU "Han-Latin" transliterator; any other character comes back as itself.
package com.github.promeg.pinyinhelper;

import android.icu.text.Transliterator;

import java.util.Locale;

public final class Pinyin {
    private static Transliterator hanLatin;

    private Pinyin() {
    }

    public static boolean isChinese(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    public static String toPinyin(char c) {
        if (!isChinese(c)) {
            return String.valueOf(c);
        }
        synchronized (Pinyin.class) {
            if (hanLatin == null) {
                hanLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            return hanLatin.transliterate(String.valueOf(c)).trim().toUpperCase(Locale.ROOT);
        }
    }
}
