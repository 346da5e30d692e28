/*
 * Pairs a tile's position and period with a fixed state; equals and hashCode stay those of
 * TileParams, so the state plays no part in equality.
 */
package yo.lib.radar.tile;

/**
 * A tile with its state in the cache: 0 none, 1 loading, 2 loaded, 3 failed.
 */
public class FullTileParams extends TileParams {
    private final int myState;

    public FullTileParams(TileParams params, int state) {
        super(params, params.getTimePeriod());
        myState = state;
    }

    public int getState() {
        return myState;
    }

    @Override
    public String toString() {
        return super.toString() + ", state=" + myState;
    }
}
