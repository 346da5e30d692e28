/*
 * Watches raw touches passed through from the map's container: a down remembers its point, and an
 * up close to that point counts as a tap. The tap's screen point is projected to a LatLng, the
 * provider maps it, with the current period and the visible region, to a tile, and only a tile in
 * the failed state reaches the click listener.
 */
package yo.lib.radar.tile;

import android.graphics.Point;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import yo.lib.radar.tile.view.MapTouchInterceptionListener;

/**
 * Turns a tap on the map into the tile under the finger, and reports a tile whose load failed
 * (state 3, shown with the reload icon).
 */
public class MapTouchInterceptionListenerImpl implements MapTouchInterceptionListener {
    /**
     * Farthest a finger may move, in pixels, between down and up for a tap.
     */
    private static final float TAP_SLOP = 16f;

    public interface MapTouchTileProvider {
        FullTileParams getTileParams(LatLng loc, TimePeriod period, VisibleRegion visibleRegion);
    }

    public interface MapTileClickListener {
        void onMapTileClick(FullTileParams tileParams);
    }

    private final GoogleMap myMap;
    private final MapTouchTileProvider myTileProvider;
    private MapTileClickListener myMapTileClickListener;
    private TimePeriod myCurrentTimePeriod;
    private float myDownX;
    private float myDownY;

    public MapTouchInterceptionListenerImpl(GoogleMap map, MapTouchTileProvider tileProvider) {
        myMap = map;
        myTileProvider = tileProvider;
    }

    public void setMapTileClickListener(MapTileClickListener listener) {
        myMapTileClickListener = listener;
    }

    public void setCurrentTimePeriod(TimePeriod period) {
        myCurrentTimePeriod = period;
    }

    @Override
    public void onTouch(MotionEvent event) {
        // Moves and other actions fall through to the next check and are ignored there; only the
        // down position is kept.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            myDownX = event.getX();
            myDownY = event.getY();
            return;
        }
        // Each axis is checked on its own: a down at (100,100) and an up at (110,90) is a tap,
        // while an up at (120,100) is not; taps that come before a listener and a period are set
        // are dropped.
        if (event.getActionMasked() != MotionEvent.ACTION_UP
                || Math.abs(event.getX() - myDownX) > TAP_SLOP || Math.abs(event.getY() - myDownY) > TAP_SLOP
                || myMapTileClickListener == null || myCurrentTimePeriod == null) {
            return;
        }
        Projection projection = myMap.getProjection();
        LatLng loc = projection.fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
        FullTileParams tileParams = myTileProvider.getTileParams(loc, myCurrentTimePeriod, projection.getVisibleRegion());
        // A null from the provider and any state other than 3 are ignored.
        if (tileParams != null && tileParams.getState() == 3) {
            myMapTileClickListener.onMapTileClick(tileParams);
        }
    }
}
