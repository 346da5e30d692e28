/*
 * Request whose result is raw tile bytes for one TileParams (position, zoom, period); its string
 * form is that of the params, which log lines use.
 */
package yo.lib.radar.tile.request;

import java.util.Locale;

import yo.lib.radar.tile.TileParams;

public abstract class TileRequest extends Request<byte[]> {
    protected final TileParams myTileParams;

    public TileRequest(TileParams tileParams) {
        myTileParams = tileParams;
    }

    public TileParams getTileParams() {
        return myTileParams;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s", myTileParams);
    }
}
