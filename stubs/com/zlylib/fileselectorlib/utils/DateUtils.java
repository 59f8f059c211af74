// Stand-in for DateUtils of the zlylib file selector (com.zlylib.fileselectorlib, not served):
// the date formatting the app calls.
package com.zlylib.fileselectorlib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
