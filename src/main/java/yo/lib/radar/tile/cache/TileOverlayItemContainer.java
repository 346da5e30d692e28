/*
 * Keeps two concurrent maps keyed by the tile's row-major grid index, one for states and one for
 * cache items, so an item can be removed while its state remains. Two counters track how many
 * tiles were requested and how many have finished, and loaded() compares them.
 */
package yo.lib.radar.tile.cache;

import com.google.android.gms.maps.model.Tile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.lib.radar.tile.TileParams;

/**
 * The tiles of one period at one zoom: each tile's state (0 none, 1 loading, 2 loaded, 3 failed)
 * and data, and how many of the requested (current) tiles have finished loading.
 */
public class TileOverlayItemContainer {
    private final int mySize;
    private final TileOverlayParams myParams;
    private final Map<Long, Integer> myStates = new ConcurrentHashMap<>();
    private final Map<Long, TileCacheItem> myItems = new ConcurrentHashMap<>();
    private volatile int myCurrentTileCount;
    private volatile int myLoadedCount;

    /**
     * @param size tiles a side at the zoom
     */
    public TileOverlayItemContainer(int size, TileOverlayParams params) {
        mySize = size;
        myParams = params;
    }

    /**
     * Row-major index on the size-by-size grid: with size 4, x=1 and y=2 give 9; zoom and period
     * are not part of the key, so every tile here must share them.
     */
    private long key(TileParams tileParams) {
        return (long) tileParams.getY() * mySize + tileParams.getX();
    }

    public int getTileState(TileParams tileParams) {
        Integer state = myStates.get(key(tileParams));
        // A tile whose state was never set reads as 0.
        return state == null ? 0 : state;
    }

    public void setTileState(TileParams tileParams, int state) {
        myStates.put(key(tileParams), state);
    }

    /**
     * Never null: a tile not held yet gets an item without data.
     */
    public TileCacheItem getTile(TileParams tileParams) {
        TileCacheItem item = myItems.get(key(tileParams));
        if (item == null) {
            item = new TileCacheItem(tileParams);
            myItems.put(key(tileParams), item);
        }
        return item;
    }

    public void setTile(TileParams tileParams, Tile tile) {
        getTile(tileParams).setTile(tile);
    }

    /**
     * Drops the item's data; the tile keeps its state.
     */
    public void remove(TileCacheItem item) {
        item.setTile(null);
        myItems.remove(key(item.getTileParams()));
    }

    /**
     * The count updates are synchronized so that += from several threads loses no update; the
     * reads rely on the fields being volatile.
     */
    public synchronized void setCurrentTileCount(int count) {
        myCurrentTileCount = count;
    }

    public synchronized void addCurrentTileCount(int count) {
        myCurrentTileCount += count;
    }

    public synchronized void addLoadedCount(int count) {
        myLoadedCount += count;
    }

    public int getLoadedCount() {
        return myLoadedCount;
    }

    public int getCurrentTileCount() {
        return myCurrentTileCount;
    }

    /**
     * True once tiles were requested and every one of them has finished, loaded or failed.
     */
    public boolean loaded() {
        // For example, 5 requested and 5 finished counts as loaded; with nothing requested yet it
        // does not.
        return myCurrentTileCount > 0 && myLoadedCount >= myCurrentTileCount;
    }
}
