/*
 * Receives a press of the button as an int action from RadarTimeControlBar.
 */
package yo.lib.radar.tile.view;

/**
 * Action 0 is play, 1 is stop.
 */
public interface RadarControlActionListener {
    void onControlAction(int action);
}
