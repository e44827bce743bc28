package com.synotra.synotra.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * The date and time of day to the minute, e.g. 2026-12-17 20:05.
     */
    public static String getDateString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }
}
