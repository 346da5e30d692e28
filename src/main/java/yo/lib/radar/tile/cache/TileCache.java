/*
 * Keeps one shared, lazily created cache of radar tiles, with one TileOverlayItemContainer per
 * time period and zoom, found by a key built from both. Callers create or extend a container
 * before tiles arrive (createTileCache, or updateCacheParams, which also marks requested tiles as
 * loading), store tiles with setTile and read them with getTile. Each read stamps the item with
 * the current time and records it in a set that freeMemory uses to evict the least recently read
 * half. An initial time, shared by setInitialTime and clearWhenExpired, decides when the whole
 * cache is dropped after ten minutes, either at once or by a one-shot timer that cancelClear can
 * stop.
 */
package yo.lib.radar.tile.cache;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.Tile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rs.lib.k.Event;
import rs.lib.k.EventListener;
import rs.lib.util.Timer;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.TimePeriodRequestParams;
import yo.lib.radar.tile.request.TileRequest;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class TileCache {

    private static final String LOG_TAG = Constants.LOG_TAG + "::TileCache";

    /**
     * Ten minutes in milliseconds, measured from myInitialTime.
     */
    public static final long TILE_CACHE_KEEP_ALIVE = TimeUnit.MINUTES.toMillis(10);
    public static final String TILE_CACHE_KEY_FORMAT = "%s_%d";
    private static TileCache ourInstance;
    /**
     * Zero means no start time has been set; clear resets it to zero.
     */
    private long myInitialTime;

    private Map<String, TileOverlayItemContainer> myTileCache;
    /**
     * Holds only items read through getTile, each with its last read time; freeMemory picks
     * evictions here and getTileCount reports its size.
     */
    private Set<TileCacheItem> myTileCacheItems;
    private Timer myClearTimer;
    /**
     * Runs when the clear timer fires: empties the cache, then stops and detaches the timer and
     * drops the reference so cancelClear finds nothing pending.
     */
    private EventListener onClear = new EventListener() {
        @Override
        public void onEvent(Event e) {
            clear();
            myClearTimer.stop();
            myClearTimer.onTick.remove(this);
            myClearTimer = null;
        }
    };

    public static TileCache geti() {
        if (ourInstance == null) {
            ourInstance = new TileCache();
        }
        return ourInstance;
    }

    private TileCache() {
        myTileCache = new HashMap<>();
        myTileCacheItems = new HashSet<>();
    }

    /**
     * Locale.US keeps the zoom digits ASCII whatever the device locale; zoom 7 with a period whose
     * string form is P gives P_7.
     */
    private static String getTileCacheKey(TimePeriod timePeriod, int zoom) {
        return String.format(Locale.US, TILE_CACHE_KEY_FORMAT, timePeriod, zoom);
    }

    /**
     * Period and zoom come from the first request only, so the list is taken to share them. A new
     * container starts its tile count at the list size, and an existing one has the size added.
     * Null or empty lists change nothing.
     */
    public void updateCacheParams(List<TileRequest> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        int count = items.size();
        TileRequest tileRequest = items.get(0);
        TimePeriod timePeriod = tileRequest.getTileParams().getTimePeriod();
        int zoom = tileRequest.getTileParams().getZoom();
        String key = getTileCacheKey(timePeriod, zoom);
        if (!myTileCache.containsKey(key)) {
            int size = TileUtils.getTileOverlaSize(zoom);
            TileOverlayItemContainer tileOverlayItemContainer = new TileOverlayItemContainer(size, new TileOverlayParams(timePeriod, zoom));
            tileOverlayItemContainer.setCurrentTileCount(count);
            myTileCache.put(key, tileOverlayItemContainer);
        } else {
            myTileCache.get(key).addCurrentTileCount(count);
        }

        // Looked up again because either branch above may have just created it.
        TileOverlayItemContainer tileOverlayItemContainer = myTileCache.get(key);
        for (int i = 0; i < count; i++) {
            tileRequest = items.get(i);
            TileParams tileParams = tileRequest.getTileParams();
            // mark the tile as being loaded
            tileOverlayItemContainer.setTileState(tileParams, 1);
        }
    }

    /**
     * Returns the live map, so changes made by callers change the cache.
     */
    public Map<String, TileOverlayItemContainer> getTileCache() {
        return myTileCache;
    }

    public Set<TileCacheItem> getTileCacheItems() {
        return myTileCacheItems;
    }

    public @Nullable TileOverlayItemContainer getTileOverlayItems(TileParams tileParams) {
        return getTileOverlayItems(tileParams.getTimePeriod(), tileParams.getZoom());
    }

    /**
     * Only adds an empty container when none exists; unlike updateCacheParams it leaves tile
     * counts and states alone.
     */
    public void createTileCache(TimePeriodRequestParams requestParams) {
        String key = getTileCacheKey(requestParams.getTimePeriod(), requestParams.getZoom());
        if (!myTileCache.containsKey(key)) {
            int size = TileUtils.getTileOverlaSize(requestParams.getZoom());
            TileOverlayItemContainer tileOverlayItemContainer = new TileOverlayItemContainer(size, new TileOverlayParams(requestParams.getTimePeriod(), requestParams.getZoom()));
            myTileCache.put(key, tileOverlayItemContainer);
        }
    }

    public @Nullable TileOverlayItemContainer getTileOverlayItems(TimePeriod timePeriod, int zoom) {
        return myTileCache.get(getTileCacheKey(timePeriod, zoom));
    }

    public void clear() {
        Logger.v(LOG_TAG, "clear");

        myTileCache.clear();
        myTileCacheItems.clear();
        myInitialTime = 0;
    }

    /**
     * Tiles for a period and zoom with no container, including tiles that arrive after clear, are
     * dropped.
     */
    public void setTile(TileParams tileParams, Tile tile) {
        String key = getTileCacheKey(tileParams.getTimePeriod(), tileParams.getZoom());
        TileOverlayItemContainer tileOverlayItemContainer = myTileCache.get(key);
        if (tileOverlayItemContainer == null) {
            return;
        }
        tileOverlayItemContainer.setTile(tileParams, tile);
    }

    public boolean hasCacheFor(TimePeriod timePeriod, int zoom) {
        return myTileCache.containsKey(getTileCacheKey(timePeriod, zoom));
    }

    /**
     * Returns null when no container exists. Otherwise each read refreshes the item's timestamp
     * and adds it to myTileCacheItems, which is what makes it a candidate for freeMemory.
     */
    public @Nullable Tile getTile(TileParams tileParams) {
        String key = getTileCacheKey(tileParams.getTimePeriod(), tileParams.getZoom());
        TileOverlayItemContainer tileOverlaySet = myTileCache.get(key);
        if (tileOverlaySet == null) {
            return null;
        }
        TileCacheItem tileCacheItem = tileOverlaySet.getTile(tileParams);
        tileCacheItem.setTimestamp(System.currentTimeMillis());
        myTileCacheItems.add(tileCacheItem);
        return tileCacheItem.getTile();
    }

    /**
     * Counts items read through getTile at least once; setTile alone does not add to this set.
     */
    public int getTileCount() {
        return myTileCacheItems.size();
    }

    /**
     * Sorts read items oldest first and evicts the first half, rounded down: with 5 items, 5 / 2 =
     * 2 go. Each is removed from its container if that container still exists, then from the set.
     */
    public void freeMemory() {
        Logger.v(LOG_TAG, "freeMemory: totalItems=%d", myTileCacheItems.size());
        ArrayList<TileCacheItem> allItems = new ArrayList<>(myTileCacheItems);
        Collections.sort(allItems, new CacheItemComparator());
        // A view over allItems, so it is used up before allItems is cleared.
        List<TileCacheItem> itemsToRemove = allItems.subList(0, allItems.size() / 2);
        Logger.v(LOG_TAG, "freeMemory: items to remove %d", itemsToRemove.size());
        for (int i = 0; i < itemsToRemove.size(); i++) {
            TileCacheItem cacheItem = itemsToRemove.get(i);
            TileOverlayItemContainer tileOverlaySet = myTileCache.get(getTileCacheKey(cacheItem.getTileParams().getTimePeriod(), cacheItem.getTileParams().getZoom()));
            if (tileOverlaySet != null) {
                tileOverlaySet.remove(cacheItem);
            }
        }
        myTileCacheItems.removeAll(itemsToRemove);
        allItems.clear();
        Logger.v(LOG_TAG, "freeMemory: finished");
    }

    public void clearWhenExpired() {
        // Time left before expiry: started 4 minutes ago gives 10 - 4 = 6 minutes. While
        // myInitialTime is still zero the elapsed time is the whole clock value, so the delay is
        // negative and the cache clears at once.
        long delay = TILE_CACHE_KEEP_ALIVE - (System.currentTimeMillis() - myInitialTime);
        Logger.v(LOG_TAG, "clearWhenExpired: expire after %d", delay);
        if (delay <= 0) {
            Logger.v(LOG_TAG, "clearWhenExpired: clearing now ...");
            clear();
        } else {
            // Fires one tick after the remaining time, which runs onClear.
            myClearTimer = new Timer(delay, 1);
            myClearTimer.onTick.add(onClear);
            myClearTimer.start();
        }
    }

    /**
     * Does nothing when no expiry is pending or the timer has already fired.
     */
    public void cancelClear() {
        Logger.v(LOG_TAG, "cancelClear");
        if (myClearTimer != null) {
            Logger.v(LOG_TAG, "cancelClear: stopping timer");
            myClearTimer.stop();
            myClearTimer.onTick.remove(onClear);
            myClearTimer = null;
        }
    }

    /**
     * The first start time is stored as given. After that, a new time less than ten minutes past
     * the stored one keeps both the stored time and the cache; otherwise the cache is cleared and
     * the new time stored. Stored 0:00, new 0:09 keeps; new 0:11 clears and stores 0:11.
     */
    public void setInitialTime(long initialTime) {
        Logger.v(LOG_TAG, "setInitialTime: initialTime=%d, prev=%d", initialTime, myInitialTime);
        if (myInitialTime != 0) {
            boolean cacheValid = initialTime - myInitialTime < TILE_CACHE_KEEP_ALIVE;
            Logger.v(LOG_TAG, "setInitialTime: cache valid=%b", cacheValid);
            if (cacheValid) {
                return;
            }
            clear();
        }
        myInitialTime = initialTime;
    }

    public long getInitialTime() {
        return myInitialTime;
    }

    /**
     * Puts items in ascending timestamp order, so the least recently read come first.
     */
    private class CacheItemComparator implements Comparator<TileCacheItem> {

        @Override
        public int compare(TileCacheItem left, TileCacheItem right) {
            // Returns only the sign, since casting the long difference to int could lose it.
            long diff = left.getTimestamp() - right.getTimestamp();
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
