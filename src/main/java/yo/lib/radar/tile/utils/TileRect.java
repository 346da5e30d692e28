/*
 * Two corner tiles of a region: the north-east one has the smallest y and the largest x, and the
 * south-west one has the largest y and the smallest x.
 */
package yo.lib.radar.tile.utils;

/**
 * The tiles of a region, from its north-east to its south-west tile.
 */
public class TileRect {
    private final BaseTileParams myNorthEastTile;
    private final BaseTileParams mySouthWestTile;

    public TileRect(BaseTileParams northEastTile, BaseTileParams southWestTile) {
        myNorthEastTile = northEastTile;
        mySouthWestTile = southWestTile;
    }

    public BaseTileParams getNorthEastTile() {
        return myNorthEastTile;
    }

    public BaseTileParams getSouthWestTile() {
        return mySouthWestTile;
    }
}
