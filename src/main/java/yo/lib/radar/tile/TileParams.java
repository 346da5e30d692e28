/*
 * Adds a time period to the base tile numbers, so the same x, y and zoom in two periods count as
 * different keys.
 */
package yo.lib.radar.tile;

import java.util.Locale;

import yo.lib.radar.tile.utils.BaseTileParams;

/**
 * A tile of one time period: its numbers on the tile grid of its zoom.
 */
public class TileParams extends BaseTileParams {
    private final TimePeriod myTimePeriod;

    public TileParams(int x, int y, int zoom, TimePeriod timePeriod) {
        super(x, y, zoom);
        myTimePeriod = timePeriod;
    }

    public TileParams(BaseTileParams params, TimePeriod timePeriod) {
        this(params.getX(), params.getY(), params.getZoom(), timePeriod);
    }

    public TimePeriod getTimePeriod() {
        return myTimePeriod;
    }

    @Override
    public boolean equals(Object o) {
        // Both the position and the period must match; the period must not be null, because equals
        // and hashCode call methods on it.
        return super.equals(o) && o instanceof TileParams && myTimePeriod.equals(((TileParams) o).myTimePeriod);
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the period's hash, so equal params always hash alike.
        return 31 * super.hashCode() + myTimePeriod.hashCode();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, zoom=%d, period=%s", myX, myY, myZoom, myTimePeriod);
    }
}
