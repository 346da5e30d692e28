/*
 * Immutable key of a tile container: the period and the zoom, held in public final fields.
 */
package yo.lib.radar.tile.cache;

import yo.lib.radar.tile.TimePeriod;

/**
 * The period and zoom whose tiles a container holds.
 */
public class TileOverlayParams {
    public final TimePeriod myTimePeriod;
    public final int myZoom;

    public TileOverlayParams(TimePeriod timePeriod, int zoom) {
        myTimePeriod = timePeriod;
        myZoom = zoom;
    }
}
