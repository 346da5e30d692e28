package yo.lib.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ForecaServer;
import standin.NwsServer;
import yo.lib.R;
import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.tile.TileDataSource;
import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileRect;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.view.RadarTimeControlBar;

@RunWith(RobolectricTestRunner.class)
public class MapGestureTest {
    /**
     * Opens the given category and api at New York, then waits until the control bar shows and the
     * loading scene has gone.
     */
    private RadarActivity open(String category, int api) throws Exception {
        final RadarActivity activity = RadarScreen.open(category, api, 40.7, -74.0).get();
        assertTrue(RadarScreen.runUntil(() -> RadarScreen.ready(activity), 30));
        return activity;
    }

    /**
     * Moves the camera at once, with no animation. Latitude stays at 40.7, so only the longitude
     * and the zoom change.
     */
    private static void move(GoogleMap map, double longitude, float zoom) {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(40.7, longitude), zoom)));
    }

    @Test
    public void zoomRebuildsOverlaysAtNewZoom() throws Exception {
        RadarScreen.reset();
        ForecaServer server = RadarScreen.startForeca(RadarScreen.FORECA_USER, 3600);
        RadarActivity activity = open("us", 1);
        TileOverlayController controller = RadarScreen.controller(activity);
        CapabilitiesData caps = ((TileDataSource) RadarScreen.field(controller, "myTileDataSource")).getApiCapabilities();
        RadarTimeControlBar bar = activity.findViewById(R.id.control_bar);
        // Pressing and releasing on step 4 selects the fifth period. The click on the bar's first
        // child, its play button, then starts playback.
        RadarScreen.drag(bar.getSeekBar().getSeekBar(), MotionEvent.ACTION_DOWN, 4);
        RadarScreen.drag(bar.getSeekBar().getSeekBar(), MotionEvent.ACTION_UP, 4);
        final TimePeriod chosen = controller.getTimePeriods().get(4);
        bar.getChildAt(0).performClick();

        // The zoom change stops playback, so the button reads Play again. The same capabilities
        // object is kept, all 13 periods remain, and the chosen period stays selected.
        move((GoogleMap) RadarScreen.field(activity, "myMap"), -74.0, 7);
        assertEquals("Play", ((Button) bar.getChildAt(0)).getText().toString());
        assertSame(caps, ((TileDataSource) RadarScreen.field(controller, "myTileDataSource")).getApiCapabilities());
        assertEquals(13, controller.getTimePeriods().size());
        assertEquals(chosen, RadarScreen.field(controller, "myCurrentPeriod"));
        // Tiles of the chosen period are loaded again at zoom 7. Every overlay key ends in the
        // zoom (x_y_7), and no second token is needed for the new requests.
        assertTrue(RadarScreen.runUntil(() -> TileCache.geti().getTileOverlayItems(chosen, 7).loaded(), 20));
        Set<String> shown = RadarScreen.visibleOverlay(activity).getTiles().keySet();
        assertFalse(shown.isEmpty());
        for (String key : shown) {
            assertTrue(key.endsWith("_7"));
        }
        assertEquals(1, server.tokensIssued.get());
        server.stop();
    }

    /**
     * Lists every zoom-6 tile in the visible region. On each axis the loops run from the smaller
     * corner index to the larger one: x from south-west to north-east, and y from north-east to
     * south-west.
     */
    private static Set<BaseTileParams> visibleTiles(GoogleMap map) {
        TileRect rect = TileUtils.getTileRect(map.getProjection().getVisibleRegion(), 6);
        Set<BaseTileParams> tiles = new HashSet<>();
        for (int x = rect.getSouthWestTile().getX(); x <= rect.getNorthEastTile().getX(); x++) {
            for (int y = rect.getNorthEastTile().getY(); y <= rect.getSouthWestTile().getY(); y++) {
                tiles.add(new BaseTileParams(x, y, 6));
            }
        }
        return tiles;
    }

    /**
     * A down event and an up event at the same point, 50 ms apart, so the pair reads as a tap.
     */
    private static void tap(View view, Point point) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
    }

    @Test
    public void panLoadsNewTilesAndTapReloadsFailedTile() throws Exception {
        RadarScreen.reset();
        final NwsServer server = RadarScreen.startNws();
        final RadarActivity activity = open("us", 0);
        GoogleMap map = RadarScreen.field(activity, "myMap");
        TimePeriod current = RadarScreen.controller(activity).getTimePeriods().get(6);
        // The zoom-6 tiles in view before the pan.
        Set<BaseTileParams> added = visibleTiles(map);
        final int before = server.requests.get();
        server.failStatus = 503;
        move(map, -68.0, 6);
        // Keeps the tiles that left the view. Their count stands for the tiles that came into
        // view, and the wait below expects exactly that many new requests, each failing with 503.
        added.removeAll(visibleTiles(map));
        final int failed = added.size();
        assertTrue(failed > 0);
        assertTrue(RadarScreen.runUntil(() -> server.requests.get() == before + failed
                && activity.findViewById(R.id.progress_bar) == null, 20));

        // From here on the server answers normally, so a reloaded tile succeeds.
        server.failStatus = 0;
        View view = activity.findViewById(R.id.map_toch_intercept_view);
        final AtomicInteger mapClicks = new AtomicInteger();
        activity.findViewById(R.id.map).setOnClickListener(v -> mapClicks.incrementAndGet());
        // A point two pixels inside the right edge, halfway down, which lies on one of the tiles
        // that failed after the pan.
        Point edge = new Point(view.getWidth() - 2, view.getHeight() / 2);
        BaseTileParams tile = TileUtils.getBaseTileParams(map.getProjection().fromScreenLocation(edge), map.getProjection().getVisibleRegion(), 6);
        final TileParams params = new TileParams(tile, current);
        // State 3 is the error state. In that state the data source hands out the error image,
        // which carries the reload icon.
        assertEquals(3, TileCache.geti().getTileOverlayItems(params).getTileState(params));
        final AtomicInteger loadingShown = new AtomicInteger();
        ((ViewGroup) activity.findViewById(R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child.findViewById(R.id.progress_bar) != null) {
                    loadingShown.incrementAndGet();
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Tapping the failed tile sends exactly one new request and shows the loading scene once.
        // The tile reaches state 2, and the overlay then shows the very Tile object stored in the
        // cache.
        tap(view, edge);
        assertTrue(RadarScreen.runUntil(() -> activity.findViewById(R.id.progress_bar) == null
                && TileCache.geti().getTileOverlayItems(params).getTileState(params) == 2, 20));
        assertEquals(before + failed + 1, server.requests.get());
        assertEquals(1, loadingShown.get());
        Tile shown = RadarScreen.visibleOverlay(activity).getTiles().get(tile.getX() + "_" + tile.getY() + "_6");
        assertSame(TileCache.geti().getTile(params), shown);

        // A tap in the middle lands on a tile that loaded, so no request is made. mapClicks is 2
        // because this tap and the reload tap both reached the map's click listener.
        tap(view, new Point(view.getWidth() / 2, view.getHeight() / 2));
        // A null condition just runs the looper for the full second, which gives a stray request
        // time to show up.
        RadarScreen.runUntil(null, 1);
        assertEquals(before + failed + 1, server.requests.get());
        assertEquals(2, mapClicks.get());
        server.stop();
    }
}
