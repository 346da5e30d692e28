/*
 * Lets a listener watch every touch before the children get it; the listener cannot consume
 * events, because the result always comes from the normal dispatch.
 */
package yo.lib.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the map: shows each touch to the listener, then lets the map have it.
 */
public class MapTouchInterceptView extends FrameLayout {
    private MapTouchInterceptionListener myListener;

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapTouchInterceptionListener(MapTouchInterceptionListener listener) {
        myListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (myListener != null) {
            // Called for every event, including moves and cancels, whether or not the map later
            // handles it.
            myListener.onTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
