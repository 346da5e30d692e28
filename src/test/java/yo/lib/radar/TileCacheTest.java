/*
 * Exercises the shared TileCache: when a scheduled clear drops its tiles, and how cancelClear and
 * a new initial time affect that clear. It also checks how freeMemory trims stored tiles and how
 * request counts add up. A last case shows that a reopened radar screen reuses tiles without new
 * downloads. Every case first calls RadarScreen.reset, then builds one container for myPeriod at
 * zoom 3 with the NWS API through startWith. Time moves by idling Robolectric's main looper, so
 * scheduled clears run without real waiting.
 */
package yo.lib.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Tile;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import rs.lib.Flags;
import standin.NwsServer;
import yo.lib.R;
import yo.lib.radar.nws.NWSTileRequest;
import yo.lib.radar.tile.RequestApi;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.TimePeriodRequestParams;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.cache.TileOverlayItemContainer;
import yo.lib.radar.tile.request.TileRequest;

@RunWith(RobolectricTestRunner.class)
public class TileCacheTest {
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
    /**
     * One instance serves every case, so state left by one case must be undone by the reset in
     * setUp.
     */
    private final TileCache myCache = TileCache.geti();
    private final TimePeriod myPeriod = new TimePeriod(1000);

    @Before
    public void setUp() {
        RadarScreen.reset();
    }

    /**
     * The initial time is set before the container is built. hasCacheFor later looks the container
     * up by the same period and zoom 3.
     */
    private void startWith(long initialTime) {
        myCache.setInitialTime(initialTime);
        myCache.createTileCache(new TimePeriodRequestParams(myPeriod, 3, RequestApi.NWS_RADAR));
    }

    private static void idleMinutes(int minutes) {
        // idleFor advances the main looper's clock by the given span and runs every task that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void clearWhenExpiredWaitsForKeepAlive() {
        // The start lies 4 minutes back. After 5 idle minutes (9 in all) the cache remains. After
        // 2 more (11 in all) it is gone and the initial time reads 0, so with these numbers the
        // keep-alive ends between 9 and 11 minutes.
        startWith(System.currentTimeMillis() - 4 * MINUTE);
        myCache.clearWhenExpired();
        idleMinutes(5);
        assertTrue(myCache.hasCacheFor(myPeriod, 3));
        idleMinutes(2);
        assertFalse(myCache.hasCacheFor(myPeriod, 3));
        assertEquals(0, myCache.getInitialTime());

        // A start that is already 11 minutes old is cleared at once, with no idling.
        startWith(System.currentTimeMillis() - 11 * MINUTE);
        myCache.clearWhenExpired();
        assertFalse(myCache.hasCacheFor(myPeriod, 3));
    }

    @Test
    public void cancelClearKeepsCache() {
        startWith(System.currentTimeMillis());
        myCache.clearWhenExpired();
        // Cancelling right after scheduling keeps the cache even past 11 minutes, a span that
        // would otherwise clear it.
        myCache.cancelClear();
        idleMinutes(11);
        assertTrue(myCache.hasCacheFor(myPeriod, 3));
    }

    @Test
    public void initialTimeWithinKeepAliveKeepsCache() {
        long start = System.currentTimeMillis();
        startWith(start);
        // A new initial time 9 minutes after the start keeps both the cache and the old start
        // value. One 11 minutes after drops the cache and takes the new value.
        myCache.setInitialTime(start + 9 * MINUTE);
        assertTrue(myCache.hasCacheFor(myPeriod, 3));
        assertEquals(start, myCache.getInitialTime());
        myCache.setInitialTime(start + 11 * MINUTE);
        assertFalse(myCache.hasCacheFor(myPeriod, 3));
        assertEquals(start + 11 * MINUTE, myCache.getInitialTime());
    }

    @Test
    public void freeMemoryDropsOlderHalfAndKeepsStates() {
        startWith(System.currentTimeMillis());
        TileParams[] tiles = new TileParams[4];
        // Tiles x = 0..3 at zoom 3 each get data and state 2. Their timestamps are set last, to
        // 10, 9, 8 and 7, so tiles 0 and 1 are the newest.
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new TileParams(i, 0, 3, myPeriod);
            myCache.setTile(tiles[i], new Tile(256, 256, new byte[] {1}));
            myCache.getTileOverlayItems(tiles[i]).setTileState(tiles[i], 2);
            myCache.getTile(tiles[i]);
            myCache.getTileOverlayItems(tiles[i]).getTile(tiles[i]).setTimestamp(10 - i);
        }
        // freeMemory keeps the newer half, 2 of the 4 tiles. It drops the data of tiles 2 and 3
        // but leaves their state at 2.
        myCache.freeMemory();
        assertEquals(2, myCache.getTileCount());
        assertNotNull(myCache.getTile(tiles[0]));
        assertNotNull(myCache.getTile(tiles[1]));
        assertNull(myCache.getTile(tiles[2]));
        assertNull(myCache.getTile(tiles[3]));
        assertEquals(2, myCache.getTileOverlayItems(tiles[3]).getTileState(tiles[3]));
    }

    @Test
    public void updateCacheParamsAddsCounts() {
        startWith(System.currentTimeMillis());
        TileRequest first = new NWSTileRequest(new TileParams(0, 0, 3, myPeriod));
        TileRequest second = new NWSTileRequest(new TileParams(1, 0, 3, myPeriod));
        // The first request is passed twice and the second once, so the current count sums to 3
        // across calls rather than counting distinct tiles.
        myCache.updateCacheParams(Arrays.asList(first, second));
        myCache.updateCacheParams(Arrays.asList(first));
        TileOverlayItemContainer container = myCache.getTileOverlayItems(myPeriod, 3);
        assertEquals(3, container.getCurrentTileCount());
        // A tile that has been requested reads state 1.
        assertEquals(1, container.getTileState(second.getTileParams()));
        // With 3 of 3 tiles loaded, the container reports loaded.
        container.addLoadedCount(3);
        assertTrue(container.loaded());
    }

    @Test
    public void reopeningWithinTenMinutesReusesTiles() throws Exception {
        final NwsServer server = RadarScreen.startNws();
        Flags.debugInfoVisible = true;
        ActivityController<RadarActivity> screen = RadarScreen.open("us", 0, 40.7, -74.0);
        final RadarActivity activity = screen.get();
        // Waits up to 30 seconds for the screen to be ready, then up to 5 seconds for the tile
        // info line to stop ending in " 0". The memory text and the first hit logged under the
        // Analytics tag are then checked as they stand.
        assertTrue(RadarScreen.runUntil(() -> RadarScreen.ready(activity), 30));
        final TextView tileInfo = activity.findViewById(R.id.tv_tile_info);
        assertTrue(RadarScreen.runUntil(() -> !tileInfo.getText().toString().endsWith(" 0"), 5));
        assertTrue(((TextView) activity.findViewById(R.id.tv_meminfo)).getText().toString().startsWith("Memmory stats."));
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("Radar"));
        // The server's request count is taken before the screen is destroyed, for comparison with
        // the reopened screen.
        int requests = server.requests.get();
        screen.pause().stop().destroy();
        Flags.debugInfoVisible = false;

        // 5 idle minutes fall within the keep-alive, so the second screen is served from the cache
        // and the request count stays unchanged.
        idleMinutes(5);
        final RadarActivity second = RadarScreen.open("us", 0, 40.7, -74.0).get();
        assertTrue(RadarScreen.runUntil(() -> RadarScreen.ready(second), 30));
        assertEquals(requests, server.requests.get());
        // With the second screen still open, 11 more idle minutes leave the cache filled.
        idleMinutes(11);
        assertFalse(TileCache.geti().getTileCache().isEmpty());
        server.stop();
    }
}
