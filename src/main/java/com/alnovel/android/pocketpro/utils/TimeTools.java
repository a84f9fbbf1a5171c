/*
 * Formats a count of seconds as zero-padded hours, minutes and seconds; hours are not capped, so
 * 90000 gives "25:00:00".
 */
package com.alnovel.android.pocketpro.utils;

import java.util.Locale;

public class TimeTools {

    /**
     * Seconds as "HH:mm:ss", e.g. 3725 gives "01:02:05".
     */
    public static String getCountTimeByInt(int seconds) {
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }
}
