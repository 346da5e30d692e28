/*
 * Exercises the play button and seek-bar scrubbing on the NWS radar screen. setUp opens the screen
 * and waits until it is ready. The tests then sample the seek bar's position while the main looper
 * runs, to see which periods playback visits, whether it stops, and what badge a scrub shows.
 */
package yo.lib.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rs.lib.App;
import standin.NwsServer;
import yo.lib.R;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.view.RadarTimeControlBar;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private NwsServer myServer;
    private ActivityController<RadarActivity> myScreen;
    private RadarActivity myActivity;
    private RadarTimeControlBar myBar;
    private SeekBar mySeekBar;

    @Before
    public void setUp() throws Exception {
        RadarScreen.reset();
        myServer = RadarScreen.startNws();
        myScreen = RadarScreen.open("us", 0, 40.7, -74.0);
        myActivity = myScreen.get();
        myBar = myActivity.findViewById(R.id.control_bar);
        mySeekBar = myBar.getSeekBar().getSeekBar();
        assertTrue(RadarScreen.runUntil(() -> RadarScreen.ready(myActivity), 30));
    }

    @After
    public void tearDown() {
        myServer.stop();
    }

    /** Runs the looper for the seconds, or until all the given positions were seen, and gives the seek bar positions seen. */
    private Set<Integer> progressSeen(double seconds, Integer... until) throws Exception {
        final Set<Integer> seen = new HashSet<>();
        RadarScreen.runUntil(() -> {
            seen.add(mySeekBar.getProgress());
            return until.length > 0 && seen.containsAll(Arrays.asList(until));
        }, seconds);
        return seen;
    }

    @Test
    public void playSkipsUnloadedPeriodsThenStops() throws Exception {
        Button button = (Button) myBar.getChildAt(0);
        assertEquals("Play", button.getText().toString());
        List<TimePeriod> periods = RadarScreen.controller(myActivity).getTimePeriods();
        // one tile of the first period never comes in
        TileCache.geti().getTileOverlayItems(periods.get(0), 6).addCurrentTileCount(1);

        // The button switches to Stop. Playback cycles through positions 1 to 6 and never rests on
        // 0. By the time every position has been seen, period 3 is fully loaded.
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        Set<Integer> seen = progressSeen(30, 1, 2, 3, 4, 5, 6);
        assertTrue(seen.containsAll(Arrays.asList(1, 2, 3, 4, 5, 6)));
        assertFalse(seen.contains(0));
        assertTrue(TileCache.geti().getTileOverlayItems(periods.get(3), 6).loaded());

        // After Stop the seek bar holds one position for three seconds.
        button.performClick();
        assertEquals("Play", button.getText().toString());
        int stoppedAt = mySeekBar.getProgress();
        assertEquals(1, progressSeen(3).size());
        assertEquals(stoppedAt, mySeekBar.getProgress());

        button.performClick();
        // Pausing and stopping the activity during playback ends it, resets the button to Play and
        // freezes the seek bar.
        myScreen.pause().stop();
        assertEquals("Play", button.getText().toString());
        assertEquals(1, progressSeen(3).size());
    }

    @Test
    public void scrubShowsChosenPeriodWithBadge() throws Exception {
        myBar.getChildAt(0).performClick();
        // Pressing on the bar during playback stops it and selects the third period. A badge then
        // shows that period's time in the app's formatter.
        RadarScreen.drag(mySeekBar, MotionEvent.ACTION_DOWN, 2);
        assertEquals("Play", ((Button) myBar.getChildAt(0)).getText().toString());
        List<TimePeriod> periods = RadarScreen.controller(myActivity).getTimePeriods();
        assertEquals(periods.get(2), RadarScreen.field(RadarScreen.controller(myActivity), "myCurrentPeriod"));
        ViewGroup badges = myActivity.findViewById(R.id.additional_content);
        TextView badge = (TextView) badges.getChildAt(0);
        String time = App.getInstance().getTimeFormatter().format(new Date(periods.get(2).getTime()), false, true);
        assertEquals(time, badge.getText().toString());
        int position = myBar.getSeekBar().getSeekBar().getProgressPositionOnScreen(2);
        // The badge is centred over step 2: its translation is the step's x position minus half
        // the badge width, within half a pixel.
        assertEquals(position - badge.getMeasuredWidth() / 2, badge.getTranslationX(), 0.5f);

        assertTrue(RadarScreen.runUntil(() -> TileCache.geti().getTileOverlayItems(periods.get(2), 6).loaded(), 20));
        // Once its tiles have loaded, the selection stays on 2 and playback does not resume.
        assertEquals(Collections.singleton(2), progressSeen(2));
        // While the finger moves onto the last step, the badge shows a time and not LIVE.
        // Releasing removes the badge.
        RadarScreen.drag(mySeekBar, MotionEvent.ACTION_MOVE, 6);
        assertNotEquals("LIVE", ((TextView) badges.getChildAt(0)).getText().toString());
        RadarScreen.drag(mySeekBar, MotionEvent.ACTION_UP, 6);
        assertEquals(0, badges.getChildCount());
    }
}
