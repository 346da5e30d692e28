/*
 * Receives each MotionEvent that reaches the map container, with no way to consume it.
 */
package yo.lib.radar.tile.view;

import android.view.MotionEvent;

/**
 * Hears every touch that reaches the map.
 */
public interface MapTouchInterceptionListener {
    void onTouch(MotionEvent event);
}
