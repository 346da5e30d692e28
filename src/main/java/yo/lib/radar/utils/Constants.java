/*
 * Holds the radar tile side in pixels and the inset of the reload icon on error tiles. Both are
 * mutable statics: until updateTileSize runs they keep the 256 px defaults, and afterwards every
 * reader sees the values for the screen's density.
 */
package yo.lib.radar.utils;

import android.content.Context;

public class Constants {
    public static final String LOG_TAG = "Radar";

    /**
     * Tile side in pixels: 256 dp, set for the screen by updateTileSize.
     */
    public static int TILE_SIZE = 256;

    /**
     * Inset of the reload icon drawn on error tiles, a quarter of the tile on each side.
     */
    public static int TILE_BUTTON_OFFSET = TILE_SIZE / 4;

    public static void updateTileSize(Context context) {
        // For example, a density of 1.5 gives 384 px tiles and a 96 px inset, and a density of 2
        // gives 512 px and 128 px.
        TILE_SIZE = Math.round(256 * context.getResources().getDisplayMetrics().density);
        TILE_BUTTON_OFFSET = TILE_SIZE / 4;
    }
}
