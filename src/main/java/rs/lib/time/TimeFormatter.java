/*
 * Builds the pattern on each call: twelve hours with seconds gives "h:mm:ss a", which renders
 * 23:03:07 as "11:03:07 PM"; Locale.US keeps AM/PM in English.
 */
package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the local time of day, e.g. "11:03", with seconds when asked, in 24 or 12 hours.
 */
public class TimeFormatter {
    public String format(Date date, boolean seconds, boolean twentyFourHours) {
        String pattern = (twentyFourHours ? "HH:mm" : "h:mm") + (seconds ? ":ss" : "") + (twentyFourHours ? "" : " a");
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
