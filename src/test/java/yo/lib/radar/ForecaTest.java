package yo.lib.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ForecaServer;
import yo.lib.R;
import yo.lib.radar.foreca.api.ForecaWebClient;
import yo.lib.radar.foreca.model.CapabilitiesData;
import yo.lib.radar.tile.RequestApi;
import yo.lib.radar.tile.TileDataSource;
import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.view.RadarTimeControlBar;
import yo.lib.radar.tile.view.TimeLineSeekBar;

@RunWith(RobolectricTestRunner.class)
public class ForecaTest {
    private ForecaServer myServer;

    /**
     * The server accepts only the given user, together with RadarScreen.FORECA_PASSWORD.
     * tokenSeconds is how long an issued token stays valid: the 401 test passes 1 so that its
     * token runs out within the test.
     */
    private ForecaServer start(String user, int tokenSeconds) {
        RadarScreen.reset();
        myServer = RadarScreen.startForeca(user, tokenSeconds);
        return myServer;
    }

    @After
    public void tearDown() {
        // This assumes each test has called start; otherwise myServer is null here.
        myServer.stop();
    }

    @Test
    public void showsEuropeanRadar() throws Exception {
        start(RadarScreen.FORECA_USER, 3600);
        final RadarActivity activity = RadarScreen.open("europe", null, 50.0, 10.0).get();
        final RadarTimeControlBar bar = activity.findViewById(R.id.control_bar);
        assertTrue(RadarScreen.runUntil(() -> RadarScreen.ready(activity), 30));

        TileOverlayController controller = RadarScreen.controller(activity);
        assertEquals(RequestApi.FORECA_EU_RADAR, controller.getRequestApi());
        CapabilitiesData caps = new ForecaWebClient().getCapabilities();
        List<TimePeriod> periods = controller.getTimePeriods();
        // The 13 periods are the layer's available times from index 2 onward, so period i matches
        // getDate(i + 2). Only the seventh period (index 6) is marked current.
        assertEquals(13, periods.size());
        for (int i = 0; i < periods.size(); i++) {
            assertEquals(caps.getImageData(5).times.getDate(i + 2).getTime(), periods.get(i).getTime());
            assertEquals(i == 6, periods.get(i).myIsCurrent);
        }
        GoogleMap map = RadarScreen.field(activity, "myMap");
        // The map's maximum zoom is taken from the extent of layer 5 in the capabilities.
        assertEquals(caps.getImageData(5).extent.maxZoom, map.getMaxZoomLevel(), 0);
        assertTrue(TileCache.geti().getTileOverlayItems(periods.get(6), 6).loaded());
        assertTrue(myServer.tileRequests.get() > 1);
        assertFalse(RadarScreen.visibleOverlay(activity).getTiles().isEmpty());

        TimeLineSeekBar seekBar = bar.getSeekBar();
        ViewGroup labels = (ViewGroup) seekBar.getChildAt(0);
        // Five time labels, with LIVE as the middle one. The seek bar runs from 0 to 12 and starts
        // on the current period, 6.
        assertEquals(5, labels.getChildCount());
        assertEquals("LIVE", ((TextView) labels.getChildAt(2)).getText().toString());
        assertEquals(12, seekBar.getSeekBar().getMax());
        assertEquals(6, seekBar.getSeekBar().getProgress());
        // Pressing on 6, moving to 5 and back to 6 leaves a badge above the bar that reads LIVE.
        RadarScreen.drag(seekBar.getSeekBar(), MotionEvent.ACTION_DOWN, 6);
        RadarScreen.drag(seekBar.getSeekBar(), MotionEvent.ACTION_MOVE, 5);
        RadarScreen.drag(seekBar.getSeekBar(), MotionEvent.ACTION_MOVE, 6);
        ViewGroup badges = activity.findViewById(R.id.additional_content);
        assertEquals("LIVE", ((TextView) badges.getChildAt(0)).getText().toString());
    }

    @Test
    public void precipitationForecastForOtherPlaces() throws Exception {
        start(RadarScreen.FORECA_USER, 3600);
        // The "other" location category with no api extra selects the precipitation forecast,
        // under the title Rain/Snow, with 9 periods.
        final RadarActivity activity = RadarScreen.open("other", null, -33.9, 151.2).get();
        assertEquals("Rain/Snow", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertTrue(RadarScreen.runUntil(() -> RadarScreen.controller(activity) != null
                && RadarScreen.controller(activity).getTimePeriods().size() == 9, 30));
        assertEquals(RequestApi.FORECA_PRECIP_FORECAST, RadarScreen.controller(activity).getRequestApi());
    }

    @Test
    public void failedAuthenticationShowsError() throws Exception {
        // With an account the server refuses, the error toast shows. The loading scene is removed,
        // the control bar stays invisible and no token is ever issued.
        start("another", 3600);
        final RadarActivity activity = RadarScreen.open("us", 1, 40.7, -74.0).get();
        assertTrue(RadarScreen.runUntil(() -> "Error".equals(ShadowToast.getTextOfLatestToast()), 30));
        assertNull(activity.findViewById(R.id.progress_bar));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.control_bar).getVisibility());
        assertEquals(0, myServer.tokensIssued.get());
    }

    @Test
    public void capabilitiesWithoutLayerShowError() throws Exception {
        // The server leaves layer 10 out of its capabilities; opening the us screen with api 1
        // then ends in the error toast.
        start(RadarScreen.FORECA_USER, 3600).missingLayer = 10;
        RadarScreen.open("us", 1, 40.7, -74.0);
        assertTrue(RadarScreen.runUntil(() -> "Error".equals(ShadowToast.getTextOfLatestToast()), 30));
    }

    @Test
    public void clientAuthenticatesOnceAndAgainAfter401() throws Exception {
        start(RadarScreen.FORECA_USER, 1);
        ForecaWebClient client = new ForecaWebClient();
        CapabilitiesData caps = client.getCapabilities();
        assertNotNull(caps);
        long time = caps.getImageData(10).times.getDate(8).getTime();
        // The first tile request signs in and receives the single token that the next assertion
        // counts.
        assertTrue(client.getTile(18, 24, 6, 10, time).length > 0);
        assertEquals(1, myServer.tokensIssued.get());
        // a tile outside the layer's area: no data
        assertEquals(0, client.getTile(34, 21, 6, 10, time).length);

        // The wait outlasts the one-second token. The next request is answered with 401, so the
        // client returns null and fetches a second token, and the retry that follows succeeds.
        Thread.sleep(1100);
        assertNull(client.getTile(18, 24, 6, 10, time));
        assertEquals(2, myServer.tokensIssued.get());
        assertTrue(client.getTile(18, 24, 6, 10, time).length > 0);
    }

    @Test
    public void capabilitiesLoadAnswersAgainAfterFailure() throws Exception {
        start("another", 3600);
        TileDataSource source = new TileDataSource();
        final List<CapabilitiesData> answers = new ArrayList<>();
        // Even when the load fails, each loadCapabilities call still calls back once. The second
        // answer is null, so a failure is not cached as a result.
        source.loadCapabilities(RequestApi.FORECA_NA_RADAR, answers::add);
        assertTrue(RadarScreen.runUntil(() -> answers.size() == 1, 20));
        source.loadCapabilities(RequestApi.FORECA_NA_RADAR, answers::add);
        assertTrue(RadarScreen.runUntil(() -> answers.size() == 2, 20));
        assertNull(answers.get(1));
    }

    @Test
    public void clientWithRefusedAccountGetsNothing() {
        start("another", 3600);
        ForecaWebClient client = new ForecaWebClient();
        assertNull(client.getCapabilities());
        assertNull(client.getTile(18, 24, 6, 10, System.currentTimeMillis()));
        assertEquals(0, myServer.tokensIssued.get());
    }
}
