/*
 * Bridges the map's tile requests to a swappable adapter, tagging every tile with the single time
 * period fixed at construction. With no adapter, or when the adapter throws, the map gets null
 * instead of an exception.
 */
package yo.lib.radar.tile;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class RadarTileProvider implements TileProvider {
    public static final String CACHE_KEY_FORMAT = "%d_%d";
    private static final String LOG_TAG = Constants.LOG_TAG + "::RadarTileProvider";
    private TimePeriod myCurrentTimePeriod;
    private TileAdapter myTileAdapter;

    public interface TileAdapter {
        Tile getTile(TileParams params);
    }

    public RadarTileProvider(TimePeriod currentTimePeriod, TileAdapter adapter) {
        myCurrentTimePeriod = currentTimePeriod;
        myTileAdapter = adapter;
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        Logger.v(LOG_TAG, "getTile: x=%d, y=%d, myZoom=%d, myTileAdapter=%s", x, y, z, myTileAdapter);
        // setTileAdapter can replace or clear the adapter at any time, and a null adapter yields
        // no tile.
        if (myTileAdapter == null) {
            return null;
        }
        try {
            // A fresh TileParams is built per call from the map's x, y and zoom.
            return myTileAdapter.getTile(new TileParams(x, y, z, myCurrentTimePeriod));
        } catch (Exception e) {
            Logger.e(LOG_TAG, String.format("getTile: %s exception!", myCurrentTimePeriod), e);
        }
        return null;
    }

    public void setTileAdapter(TileAdapter tileAdapter) {
        myTileAdapter = tileAdapter;
    }

}
