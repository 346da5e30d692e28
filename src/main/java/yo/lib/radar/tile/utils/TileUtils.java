/*
 * Converts latitude and longitude to tile numbers at a given zoom, either for a visible region's
 * corners or for a single point inside the region.
 */
package yo.lib.radar.tile.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator tile numbers: at zoom z the world is 2^z tiles a side, x from the antimeridian
 * eastward, y from the north southward.
 */
public class TileUtils {
    public static int roundedZoom(float zoom) {
        // Math.round rounds halves up, so 2.5 gives 3 and 2.49 gives 2.
        return Math.round(zoom);
    }

    public static int getTileOverlaSize(int zoom) {
        // Zoom 3 gives 8 tiles a side.
        return 1 << zoom;
    }

    public static TileRect getTileRect(VisibleRegion region, int zoom) {
        return new TileRect(getTile(north(region), east(region), zoom), getTile(south(region), west(region), zoom));
    }

    /**
     * Null when the point is outside the region.
     */
    public static BaseTileParams getBaseTileParams(LatLng loc, VisibleRegion region, int zoom) {
        boolean inside = loc.latitude <= north(region) && loc.latitude >= south(region)
                && loc.longitude >= west(region) && loc.longitude <= east(region);
        // The box spans the extreme latitudes and longitudes of the region's four corners.
        return inside ? getTile(loc.latitude, loc.longitude, zoom) : null;
    }

    private static double north(VisibleRegion region) {
        return Math.max(region.farLeft.latitude, region.farRight.latitude);
    }

    private static double south(VisibleRegion region) {
        return Math.min(region.nearLeft.latitude, region.nearRight.latitude);
    }

    private static double west(VisibleRegion region) {
        return Math.min(region.farLeft.longitude, region.nearLeft.longitude);
    }

    private static double east(VisibleRegion region) {
        return Math.max(region.farRight.longitude, region.nearRight.longitude);
    }

    private static BaseTileParams getTile(double latitude, double longitude, int zoom) {
        int size = getTileOverlaSize(zoom);
        double latRad = Math.toRadians(latitude);
        // At zoom 2 (size 4), the point at latitude 0 and longitude 0 gives x = 180/360·4 = 2 and
        // y = (1 − ln 1/π)/2·4 = 2.
        int x = (int) Math.floor((longitude + 180) / 360 * size);
        int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * size);
        // Clamping moves longitude 180, which yields x = size, and latitudes past the projection's
        // limit onto the edge tiles.
        return new BaseTileParams(clamp(x, size), clamp(y, size), zoom);
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }
}
