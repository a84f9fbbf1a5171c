/*
 * Formats dates as colon-separated year:month:day text and parses that text back, using a new
 * SimpleDateFormat in the default locale and time zone on each call.
 */
package com.alnovel.android.pocketpro.album;

import java.text.SimpleDateFormat;
import java.util.Date;

class DateUtils {

    /**
     * 转换Date为“yyyy:MM:dd”格式的String
     */
    public static String converToString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd");
        return sdf.format(date);
    }

    public static String converToString(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
        return sdf.format(time);
    }

    /**
     * 转换"yyyy:MM:dd"格式的String为Date
     */
    public static Date convertToDate(String text) throws Exception {
        // parse reads from the start and ignores trailing text, so "2020:03:05 10:11:12" yields
        // midnight of 2020-03-05; text it cannot read throws ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd");
        return sdf.parse(text);
    }
}
