/*
 * Holds a radar frame time as from and till bounds in milliseconds, with text forms for keys, logs
 * and display. Equality and hashing use both bounds.
 */
package yo.lib.radar.tile;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimePeriod {

    /**
     * A zero delta makes both bounds equal the given time: new TimePeriod(t) has from == till ==
     * t.
     */
    private static final long TIME_PERIOD_DELTA = TimeUnit.MINUTES.toMillis(0);

    private static final String FORMATTED_TIME_PERIOD_FORMAT = "%s - %s";
    public static final String HOURS_MINUTES = "HH:mm";
    private static final SimpleDateFormat HOURS_MINUTES_FORMAT = new SimpleDateFormat(HOURS_MINUTES, new Locale("ru"));
    /**
     * Appends a literal Z; no time zone is set on either formatter, so both use the default zone.
     */
    private static final SimpleDateFormat FULL_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("ru"));

    public long myFromTime;
    public long myTillTime;
    public boolean myIsCurrent;

    public TimePeriod(long time) {
        myFromTime = time - TIME_PERIOD_DELTA;
        myTillTime = time + TIME_PERIOD_DELTA;
    }

    public static String formatAsTimeString(long time) {
        return HOURS_MINUTES_FORMAT.format(time);
    }

    public long getFromTime() {
        return myFromTime;
    }

    public long geTillTime() {
        return myTillTime;
    }

    public String getTimeString() {
        // Key text from both bounds, e.g. 1000 and 1000 give "1000_1000"; Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%d_%d", myFromTime, myTillTime);
    }

    @Override
    public int hashCode() {
        // Sums the hashes of both bounds, matching equals, which compares both.
        return ((Long)myFromTime).hashCode() + ((Long)myTillTime).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        TimePeriod period = (TimePeriod) o;
        return myFromTime == period.getFromTime() && myTillTime == period.geTillTime();
    }

    @Override
    public String toString() {
        return FULL_FORMAT.format(myFromTime);
    }

    public String getFormatedTimeString() {
        return HOURS_MINUTES_FORMAT.format(myFromTime);
    }

    public long getTime() {
        return myFromTime;
    }
}
