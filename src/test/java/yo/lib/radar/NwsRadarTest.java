package yo.lib.radar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.NwsServer;
import yo.lib.R;
import yo.lib.radar.tile.FullTileParams;
import yo.lib.radar.tile.RequestApi;
import yo.lib.radar.tile.TileDataSource;
import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.TimePeriodRequestParams;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.cache.TileOverlayItemContainer;
import yo.lib.radar.tile.utils.TileRect;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.view.TimeLineSeekBar;

@RunWith(RobolectricTestRunner.class)
public class NwsRadarTest {
    private NwsServer myServer;

    @Before
    public void setUp() {
        RadarScreen.reset();
        myServer = RadarScreen.startNws();
    }

    @After
    public void tearDown() {
        myServer.stop();
    }

    @Test
    public void showsNwsRadarForUsLocation() throws Exception {
        // The us category with api 0 selects NWS_RADAR.
        final RadarActivity activity = RadarScreen.open("us", 0, 40.7, -74.0).get();
        ProgressBar progress = activity.findViewById(R.id.progress_bar);
        int color = ContextCompat.getColor(activity, R.color.radar_progress_color);
        // The loading spinner is tinted with radar_progress_color using SRC_IN.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), progress.getIndeterminateDrawable().getColorFilter());
        assertEquals("Radar", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        final View bar = activity.findViewById(R.id.control_bar);
        assertTrue(RadarScreen.runUntil(() -> RadarScreen.ready(activity), 30));

        TileOverlayController controller = RadarScreen.controller(activity);
        assertEquals(RequestApi.NWS_RADAR, controller.getRequestApi());
        GoogleMap map = RadarScreen.field(activity, "myMap");
        // The camera is centred on the latitude and longitude extras, at zoom 6.
        assertEquals(40.7, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-74.0, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(6f, map.getCameraPosition().zoom, 0);

        List<TimePeriod> periods = controller.getTimePeriods();
        // Seven periods, 600000 ms (ten minutes) apart. The last one is current and has the
        // cache's initial time.
        assertEquals(7, periods.size());
        for (int i = 1; i < periods.size(); i++) {
            assertEquals(600000, periods.get(i).getTime() - periods.get(i - 1).getTime());
        }
        TimePeriod current = periods.get(6);
        assertTrue(current.myIsCurrent);
        assertEquals(TileCache.geti().getInitialTime(), current.getTime());

        TileRect rect = TileUtils.getTileRect(map.getProjection().getVisibleRegion(), 6);
        // The tile rect is inclusive on both axes, hence the +1. Each visible tile is requested
        // exactly once, and each counts once as loaded.
        int tileCount = (rect.getNorthEastTile().getX() - rect.getSouthWestTile().getX() + 1)
                * (rect.getSouthWestTile().getY() - rect.getNorthEastTile().getY() + 1);
        assertTrue(tileCount > 1);
        assertEquals(tileCount, myServer.requests.get());
        TileOverlayItemContainer container = TileCache.geti().getTileOverlayItems(current, 6);
        assertEquals(tileCount, container.getLoadedCount());
        assertTrue(container.loaded());

        Map<String, Tile> shown = RadarScreen.visibleOverlay(activity).getTiles();
        assertEquals(tileCount, shown.size());
        for (Map.Entry<String, Tile> entry : shown.entrySet()) {
            String[] xyz = entry.getKey().split("_");
            TileParams params = new TileParams(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), 6, current);
            // State 2 means loaded, and the overlay shows the same Tile instance that the cache
            // holds.
            assertEquals(2, container.getTileState(params));
            assertSame(TileCache.geti().getTile(params), entry.getValue());
            assertEquals((byte) 0x89, entry.getValue().data[0]);
            assertEquals('P', entry.getValue().data[1]);
        }

        TimeLineSeekBar seekBar = ((yo.lib.radar.tile.view.RadarTimeControlBar) bar).getSeekBar();
        ViewGroup labels = (ViewGroup) seekBar.getChildAt(0);
        // Four labels, with LIVE on the last one, and the seek bar spans all seven periods. For
        // example, 7 periods give a max of 6, and the bar starts at 6.
        assertEquals(4, labels.getChildCount());
        assertEquals("LIVE", ((TextView) labels.getChildAt(3)).getText().toString());
        assertFalse("LIVE".equals(((TextView) labels.getChildAt(0)).getText().toString()));
        assertEquals(6, seekBar.getSeekBar().getMax());
        assertEquals(6, seekBar.getSeekBar().getProgress());
    }

    @Test
    public void failedTilesShowErrorImageAndScreenStays() throws Exception {
        // Every tile request fails with 503.
        myServer.failStatus = 503;
        final RadarActivity activity = RadarScreen.open("us", 0, 40.7, -74.0).get();
        assertTrue(RadarScreen.runUntil(() -> activity.findViewById(R.id.progress_bar) == null
                && RadarScreen.controller(activity) != null && myServer.requests.get() > 0, 30));
        TileOverlayController controller = RadarScreen.controller(activity);
        TimePeriod current = controller.getTimePeriods().get(6);
        byte[] errorImage = RadarScreen.field(RadarScreen.field(controller, "myTileDataSource"), "myErrorTileImage");
        TileOverlay overlay = RadarScreen.visibleOverlay(activity);
        assertFalse(overlay.getTiles().isEmpty());
        for (Tile tile : overlay.getTiles().values()) {
            // Each tile on screen is the data source's error image. The number of tiles that count
            // as loaded equals the number of requests, so failed tiles count as done and the
            // screen stays open.
            assertArrayEquals(errorImage, tile.data);
        }
        assertEquals(myServer.requests.get(), TileCache.geti().getTileOverlayItems(current, 6).getLoadedCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void getTileAnswersEachTileState() {
        TileDataSource source = new TileDataSource();
        byte[] loading = {1};
        byte[] empty = {2};
        byte[] error = {3};
        source.setLoadingTileImage(loading);
        source.setEmptyTileImage(empty);
        source.setErrorTileImage(error);
        TimePeriod period = new TimePeriod(1000);
        TileParams params = new TileParams(1, 2, 3, period);
        // With no cache created for the period, getTile returns null.
        assertNull(source.getTile(params));

        source.createCache(new TimePeriodRequestParams(period, 3, RequestApi.NWS_RADAR));
        TileOverlayItemContainer container = TileCache.geti().getTileOverlayItems(params);
        // After createCache the tile has not been given a state yet, and getTile still returns
        // null.
        assertNull(source.getTile(params));
        container.setTileState(params, 1);
        assertArrayEquals(loading, source.getTile(params).data);
        container.setTileState(params, 3);
        assertArrayEquals(error, source.getTile(params).data);
        container.setTileState(params, 2);
        // State 2 with no stored tile gives null. A stored tile is returned as it is, and a stored
        // tile with empty data is replaced by the empty-tile image.
        assertNull(source.getTile(params));
        Tile tile = new Tile(256, 256, new byte[] {9});
        TileCache.geti().setTile(params, tile);
        assertSame(tile, source.getTile(params));
        TileCache.geti().setTile(params, new Tile(256, 256, new byte[0]));
        assertArrayEquals(empty, source.getTile(params).data);
    }

    @Test
    public void progressOfLastTileIsHundred() throws Exception {
        TileDataSource source = new TileDataSource();
        final List<Integer> progress = new ArrayList<>();
        final boolean[] finished = {false};
        source.setListener(new TileDataSource.TileManagerListener() {
            public void onLoadedTimePeriod(TimePeriodRequestParams params) {
            }

            public void onLoadingProgress(int value) {
                progress.add(value);
            }

            public void onLoadingFinished() {
                finished[0] = true;
            }
        });
        // The cache is configured for zoom 6 before the load, which matches the zoom in the
        // params.
        source.configureTileCache(6);
        TileParams params = new TileParams(18, 24, 6, new TimePeriod(System.currentTimeMillis()));
        assertTrue(source.load(new FullTileParams(params, 0), RequestApi.NWS_RADAR));
        assertTrue(RadarScreen.runUntil(() -> finished[0], 20));
        // A load of a single tile reports progress once, with the value 100, and then reports that
        // loading finished.
        assertEquals(Collections.singletonList(100), progress);
    }

    @Test
    public void failedLayoutShowsErrorAndCloses() {
        ActivityController<RadarActivity> screen = Robolectric.buildActivity(RadarActivity.class);
        // Every view inflation throws, so building the layout fails. The activity shows the error
        // toast and finishes instead of crashing.
        screen.get().getLayoutInflater().setFactory((name, context, attrs) -> {
            throw new InflateException(name);
        });
        screen.create();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }
}
