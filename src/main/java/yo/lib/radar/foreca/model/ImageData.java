/*
 * Describes one layer: its id, its list of available time strings with the index of the current
 * one, and the zoom range it covers.
 */
package yo.lib.radar.foreca.model;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import yo.lib.radar.foreca.api.ForecaWebClient;

/**
 * One image layer: its frame times and its zoom extent.
 */
public class ImageData {
    public int id;
    public Times times;
    public Extent extent;

    public static class Times {
        /**
         * Index of the current time in available.
         */
        public int current;
        public List<String> available;

        /**
         * Null when there is no current time.
         */
        public String getCurrent() {
            // An index outside the list, such as -1 or available.size(), gives null instead of
            // throwing.
            return available == null || current < 0 || current >= available.size() ? null : available.get(current);
        }

        /**
         * The time at the index, read with REQUEST_TIME_FORMAT; null when it cannot be read.
         */
        public Date getDate(int index) {
            // The format is shared, so parsing is done under its lock; index must lie within
            // available.
            synchronized (ForecaWebClient.REQUEST_TIME_FORMAT) {
                try {
                    return ForecaWebClient.REQUEST_TIME_FORMAT.parse(available.get(index));
                } catch (ParseException e) {
                    return null;
                }
            }
        }
    }

    public static class Extent {
        public int minZoom;
        public int maxZoom;
    }
}
