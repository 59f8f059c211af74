package com.e3d.e3dplayer.utils;

import android.content.Context;
import android.text.format.Formatter;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FormatterUtils {

    /**
     * A byte count as the system's short size text, e.g. "1.5 MB".
     */
    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * A byte count as a number of megabytes with two decimals, without the unit.
     */
    public static String formatFileSizeNum(Context context, long size) {
        return BigDecimal.valueOf(size).divide(BigDecimal.valueOf(1024L * 1024L), 2, RoundingMode.HALF_UP).toPlainString();
    }
}
