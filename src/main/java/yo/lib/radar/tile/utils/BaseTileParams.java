/*
 * Immutable tile position; equality compares x, y and zoom, and the hash folds all three, e.g.
 * x=1, y=2, zoom=3 hashes to (31+2)*31+3 = 1026.
 */
package yo.lib.radar.tile.utils;

/**
 * Tile numbers on the Web Mercator grid of a zoom: x grows eastward, y southward.
 */
public class BaseTileParams {
    public final int myX;
    public final int myY;
    public final int myZoom;

    public BaseTileParams(int x, int y, int zoom) {
        myX = x;
        myY = y;
        myZoom = zoom;
    }

    public int getX() {
        return myX;
    }

    public int getY() {
        return myY;
    }

    public int getZoom() {
        return myZoom;
    }

    @Override
    public boolean equals(Object o) {
        // Accepts subclasses too, so a TileParams compares here by position only.
        if (!(o instanceof BaseTileParams)) {
            return false;
        }
        BaseTileParams params = (BaseTileParams) o;
        return myX == params.myX && myY == params.myY && myZoom == params.myZoom;
    }

    @Override
    public int hashCode() {
        return (myX * 31 + myY) * 31 + myZoom;
    }
}
