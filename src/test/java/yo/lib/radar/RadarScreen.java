package yo.lib.radar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.gms.maps.model.TileOverlay;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ForecaServer;
import standin.NwsServer;
import yo.lib.R;
import yo.lib.radar.foreca.api.ForecaWebClient;
import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TileOverlayWrapper;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.utils.WeatherServiceUtils;

/**
 * For the tests and RadarStart: the stand-in servers on this machine, and RadarActivity opened as
 * the Android host does.
 */
public class RadarScreen {
    /** The account that ForecaWebClient signs in with. */
    public static final String FORECA_USER = "YOUR_FORECA_USER";
    public static final String FORECA_PASSWORD = "YOUR_FORECA_PASSWORD";

    public static NwsServer startNws() {
        NwsServer server = new NwsServer();
        server.start();
        // The NWS tile URL is the server's address with the /exportImage path.
        System.setProperty(WeatherServiceUtils.NWS_URL_PROPERTY, server.url() + "/exportImage");
        return server;
    }

    /**
     * The server accepts user together with FORECA_PASSWORD, and its tokens expire after
     * tokenSeconds.
     */
    public static ForecaServer startForeca(String user, int tokenSeconds) {
        ForecaServer server = new ForecaServer(user, FORECA_PASSWORD, tokenSeconds);
        server.start();
        // The base URL ends in a slash, so the client's request paths are appended directly after
        // it.
        System.setProperty(ForecaWebClient.BASE_URL_PROPERTY, server.url() + "/");
        return server;
    }

    /** Opens the screen with the extras given; a null one is left out. */
    public static ActivityController<RadarActivity> open(String category, Integer api, Double latitude, Double longitude) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class);
        if (category != null) {
            intent.putExtra(RadarActivity.EXTRA_LOCATION_CATEGORY, category);
        }
        if (api != null) {
            intent.putExtra(RadarActivity.EXTRA_RADAR_API, (int) api);
        }
        if (latitude != null) {
            intent.putExtra(RadarActivity.EXTRA_LATITUDE, (double) latitude);
        }
        if (longitude != null) {
            intent.putExtra(RadarActivity.EXTRA_LONGITUDE, (double) longitude);
        }
        // Runs the activity through create, start, resume and visible, and returns the controller
        // so that tests can pause, stop or destroy it later.
        return Robolectric.buildActivity(RadarActivity.class, intent).create().start().resume().visible();
    }

    /** Runs the main looper while the network threads work, until the condition holds or the time is up. */
    public static boolean runUntil(Callable<Boolean> condition, double seconds) throws Exception {
        // The looper always advances at least once, even when seconds is 0. The condition is
        // checked after each 100 ms step, and a null condition runs until the deadline and returns
        // false.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition != null && condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The sleep passes real time so that server and loader threads can progress between
            // looper steps.
            Thread.sleep(20);
        }
    }

    /** The screen is ready: the control bar shows and the loading scene has gone. */
    public static boolean ready(RadarActivity activity) {
        return activity.findViewById(R.id.control_bar).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.progress_bar) == null;
    }

    /** A clean cache for the next test: the tile cache is one for the whole process. */
    public static void reset() {
        // Both calls act on the instance from TileCache.geti(). cancelClear runs before clear.
        TileCache.geti().cancelClear();
        TileCache.geti().clear();
    }

    /** A private field of the program's objects, for looking at what the screen holds. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, not its superclasses. A misspelt
        // or inherited field name therefore throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    public static TileOverlayController controller(RadarActivity activity) throws Exception {
        return field(activity, "myTileOverlayController");
    }

    /** The map overlay that shows now, or null. */
    public static TileOverlay visibleOverlay(RadarActivity activity) throws Exception {
        Map<String, TileOverlayWrapper> overlays = field(controller(activity), "myOverlays");
        // Returns the first visible wrapper in the map's iteration order.
        for (TileOverlayWrapper wrapper : overlays.values()) {
            if (wrapper.isVisible()) {
                return field(wrapper, "myTileOverlay");
            }
        }
        return null;
    }

    /** A finger on the seek bar over the step of that progress. */
    public static void drag(SeekBar seekBar, int action, int progress) {
        // The x position is the left padding plus the track width times progress/max. For example,
        // width 500, padding 10 on each side, max 12 and progress 6 give 10 + 480 × 6 / 12 = 250.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft()
                - seekBar.getPaddingRight()) * progress / (float) seekBar.getMax();
        long now = SystemClock.uptimeMillis();
        // The event is placed halfway down the bar, with its down time equal to its event time and
        // meta state 0.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, seekBar.getHeight() / 2f, 0));
    }
}
