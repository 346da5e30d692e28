/*
 * Builds NWS image-service URLs for single map tiles by turning tile numbers into a Web Mercator
 * bounding box, and holds the location category chosen for the radar.
 */
package yo.lib.radar.tile.utils;

import java.util.Locale;

import yo.lib.radar.utils.Constants;

public class WeatherServiceUtils {
    /**
     * System property with the NWS radar image service's URL; the real service when unset.
     */
    public static final String NWS_URL_PROPERTY = "radar.nws.url";
    public static final String NWS_URL = "https://mapservices.weather.noaa.gov/eventdriven/rest/services/radar/radar_base_reflectivity_time/ImageServer/exportImage";
    /**
     * Half the Web Mercator world width in metres; the grid runs from minus to plus this value on
     * both axes.
     */
    private static final double MERCATOR_HALF_WORLD = 20037508.342789244;
    /**
     * Stays UNITED_STATES until setCategory changes it.
     */
    private static LocationCategory ourCategory = LocationCategory.UNITED_STATES;

    /**
     * Where the radar location lies; TileOverlayController picks its service by it.
     */
    public enum LocationCategory {
        UNKNOWN("unknown"),
        UNITED_STATES("us"),
        OTHER("other"),
        EUROPE("europe");

        private final String myValue;

        LocationCategory(String value) {
            myValue = value;
        }

        public String value() {
            return myValue;
        }

        /**
         * UNKNOWN for a value of no category.
         */
        public static LocationCategory fromString(String value) {
            // Matching is exact and case-sensitive: "us" gives UNITED_STATES, while "US" or null
            // gives UNKNOWN.
            for (LocationCategory category : values()) {
                if (category.myValue.equals(value)) {
                    return category;
                }
            }
            return UNKNOWN;
        }
    }

    public static void setCategory(LocationCategory category) {
        ourCategory = category;
    }

    /**
     * The NWS image of one tile (its Web Mercator box) for the radar frames from fromTime to
     * tillTime.
     */
    public static String buildUrlString(int x, int y, int zoom, long fromTime, long tillTime) {
        // At zoom 1 the span equals the half width H, so x=1 and y=0 give the box 0, 0, H, H as
        // minx, miny, maxx, maxy.
        double span = 2 * MERCATOR_HALF_WORLD / TileUtils.getTileOverlaSize(zoom);
        double west = -MERCATOR_HALF_WORLD + x * span;
        double north = MERCATOR_HALF_WORLD - y * span;
        // When the property is set, it replaces the service address; the image is TILE_SIZE
        // square, and 3857 is the Web Mercator spatial reference for both the box and the image.
        return String.format(Locale.US, "%s?bbox=%f,%f,%f,%f&bboxSR=3857&imageSR=3857&size=%d,%d&format=png&transparent=true&time=%d,%d&f=image",
                System.getProperty(NWS_URL_PROPERTY, NWS_URL), west, north - span, west + span, north,
                Constants.TILE_SIZE, Constants.TILE_SIZE, fromTime, tillTime);
    }
}
