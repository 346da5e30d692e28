/*
 * Brings up RadarActivity against local NWS and Foreca tile servers and reports what it shows,
 * taking every option from system properties. RadarScreen starts the servers and opens the
 * activity, and the main looper then runs for radar.seconds. print then writes the view tree with
 * ids, bounds, visibility and text, the latest toast, and the loaded and current tile counts of
 * each period in the shared TileCache. With radar.play the first control-bar button is clicked and
 * the wait and print repeat. With radar.png the decor view is drawn into a PNG before both servers
 * stop.
 */
package yo.lib.radar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import rs.lib.Flags;
import yo.lib.R;
import standin.ForecaServer;
import standin.NwsServer;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.cache.TileOverlayItemContainer;

/**
 * Not a test: the start. Runs the stand-in servers, opens RadarActivity as the host does and
 * prints what the screen shows (left out of the default run).
 *   mvn -q test -Dtest=RadarStart [-Dradar.category=us|europe|other] [-Dradar.api=0|1]
 *       [-Dradar.lat=40.7 -Dradar.long=-74.0] [-Dradar.seconds=20] [-Dradar.play=true]
 *       [-Dradar.debug=true] [-Dradar.log=true] [-Dradar.foreca.user=NAME]
 *       [-Dradar.png=/tmp/radar.png -Drobolectric.graphicsMode=NATIVE]
 */
@RunWith(RobolectricTestRunner.class)
public class RadarStart {
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the property is set to "true" in any letter case,
        // so an absent option leaves the flag off.
        Flags.logEnabled = Boolean.getBoolean("radar.log");
        Flags.debugInfoVisible = Boolean.getBoolean("radar.debug");
        if (Flags.logEnabled) {
            // Sends the android.util.Log output that Robolectric captures to standard output, so
            // log lines mix with the SCREEN and PERIOD lines.
            ShadowLog.stream = System.out;
        }
        NwsServer nws = RadarScreen.startNws();
        ForecaServer foreca = RadarScreen.startForeca(System.getProperty("radar.foreca.user", RadarScreen.FORECA_USER), 3600);
        String api = System.getProperty("radar.api");
        String lat = System.getProperty("radar.lat");
        String lng = System.getProperty("radar.long");
        // An absent property is passed on as null, not as a default value. A value that is not a
        // number throws NumberFormatException before the screen opens.
        RadarActivity activity = RadarScreen.open(System.getProperty("radar.category"), api == null ? null : Integer.valueOf(api),
                lat == null ? null : Double.valueOf(lat), lng == null ? null : Double.valueOf(lng)).get();
        // Fractions are accepted, so 0.5 waits half a second. The same span is used again after
        // the play click.
        double seconds = Double.parseDouble(System.getProperty("radar.seconds", "20"));
        RadarScreen.runUntil(null, seconds);
        print(activity);
        if (Boolean.getBoolean("radar.play")) {
            System.out.println("PLAY");
            ((ViewGroup) activity.findViewById(R.id.control_bar)).getChildAt(0).performClick();
            RadarScreen.runUntil(null, seconds);
            print(activity);
        }
        String png = System.getProperty("radar.png");
        if (png != null) {
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. PNG is lossless, so the quality
            // value 100 has no effect.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("PNG " + png);
        }
        nws.stop();
        foreca.stop();
    }

    private static void print(RadarActivity activity) {
        System.out.println("SCREEN " + activity.getClass().getName());
        dump(activity.getWindow().getDecorView(), "  ");
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        // The cache map has one entry per period key, giving one PERIOD line each, for example
        // "tiles loaded 12 of 16".
        for (Map.Entry<String, TileOverlayItemContainer> entry : TileCache.geti().getTileCache().entrySet()) {
            System.out.println("PERIOD " + entry.getKey() + " tiles loaded " + entry.getValue().getLoadedCount()
                    + " of " + entry.getValue().getCurrentTileCount());
        }
    }

    private static void dump(View view, String indent) {
        // Views without an id print no @name part. A view that is not VISIBLE gets " hidden", and
        // a TextView adds its quoted text, for example TextView @tv_tile_info [0,40 320x20] "...".
        String id = view.getId() == View.NO_ID ? "" : " @" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + " [" + view.getLeft() + "," + view.getTop() + " "
                + view.getWidth() + "x" + view.getHeight() + "]" + (view.getVisibility() == View.VISIBLE ? "" : " hidden") + text);
        // Each level of nesting adds two spaces of indent, so the printed lines mirror the view
        // hierarchy.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
