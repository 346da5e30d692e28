/*
 * Holds one tile's position, its image data (null until set and after removal) and a last-read
 * timestamp that callers set.
 */
package yo.lib.radar.tile.cache;

import com.google.android.gms.maps.model.Tile;

import yo.lib.radar.tile.TileParams;

/**
 * One cached tile with the time it was last read.
 */
public class TileCacheItem {
    private final TileParams myTileParams;
    /**
     * Volatile so that data set on a loading thread is seen by the thread that reads it.
     */
    private volatile Tile myTile;
    private long myTimestamp;

    public TileCacheItem(TileParams tileParams) {
        myTileParams = tileParams;
    }

    public TileParams getTileParams() {
        return myTileParams;
    }

    public Tile getTile() {
        return myTile;
    }

    public void setTile(Tile tile) {
        myTile = tile;
    }

    public long getTimestamp() {
        return myTimestamp;
    }

    public void setTimestamp(long timestamp) {
        myTimestamp = timestamp;
    }
}
