/*
 * Formats today as "yyyy-MM-dd" and parses either stored date form back into a Date.
 */
package utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app stores them: "yyyy-MM-dd" text, or the default Date.toString() form.
 */
public class DateUtils {

    public static String todayText() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Tries "yyyy-MM-dd" first, then the Date.toString() pattern with US English names; returns
     * null if neither fits.
     */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text);
            } catch (ParseException e2) {
                return null;
            }
        }
    }
}
