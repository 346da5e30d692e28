/*
 * Wraps a map TileOverlay, passing visibility, cache clearing and removal straight to it, and adds
 * a needs-reset flag that only callers set and read.
 */
package yo.lib.radar.tile;

import com.google.android.gms.maps.model.TileOverlay;

/**
 * A map tile overlay with a flag telling that its tiles changed while it was hidden.
 */
public class TileOverlayWrapper {
    private final TileOverlay myTileOverlay;
    private boolean myNeedsReset;

    public TileOverlayWrapper(TileOverlay tileOverlay) {
        myTileOverlay = tileOverlay;
    }

    public boolean isVisible() {
        return myTileOverlay.isVisible();
    }

    public void setVisible(boolean visible) {
        myTileOverlay.setVisible(visible);
    }

    public boolean isNeedsReset() {
        return myNeedsReset;
    }

    /**
     * The flag is only stored; clearTileCache does not reset it.
     */
    public void setNeedsReset(boolean needsReset) {
        myNeedsReset = needsReset;
    }

    /**
     * Makes the map ask the tile provider for its tiles again.
     */
    public void clearTileCache() {
        myTileOverlay.clearTileCache();
    }

    /**
     * Removes the overlay from the map; showing tiles again takes a new overlay and a new wrapper.
     */
    public void removeItselfFromMap() {
        myTileOverlay.remove();
    }
}
