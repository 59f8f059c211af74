/*
 * Builds an initials string by taking the first character of the pinyin that the Pinyin library
 * returns for each character of the input.
 */
package com.e3d.e3dplayer.utils;

import android.text.TextUtils;

import com.github.promeg.pinyinhelper.Pinyin;

public class PinyinUtils {
    public static String getFirstSpell(String string) {
        StringBuilder pinyin = new StringBuilder();
        if (!TextUtils.isEmpty(string)) {
            for (int index = 0; index < string.length(); index++) {
                char letter = string.charAt(index);
                String cStr = Pinyin.toPinyin(letter);
                // Characters for which toPinyin returns an empty string are skipped; null or empty
                // input gives an empty string.
                if (!TextUtils.isEmpty(cStr)) {
                    String character = cStr.substring(0, 1);
                    pinyin.append(character);
                }
            }
        }
        return pinyin.toString();
    }
}
