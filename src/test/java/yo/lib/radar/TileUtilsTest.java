/*
 * Checks TileUtils' tile arithmetic at zoom 6, where each side has 64 tiles, against a region
 * spanning 35 to 45 degrees north and 80 to 70 degrees west.
 */
package yo.lib.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import org.junit.Test;

import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileRect;
import yo.lib.radar.tile.utils.TileUtils;

public class TileUtilsTest {
    private static final VisibleRegion REGION = new VisibleRegion(new LatLng(35, -80), new LatLng(35, -70),
            new LatLng(45, -80), new LatLng(45, -70));

    @Test
    public void tileNumbersOfKnownPoint() {
        BaseTileParams tile = TileUtils.getBaseTileParams(new LatLng(40.7, -74.0), REGION, 6);
        // For New York, x = floor((-74 + 180) / 360 × 64) = floor(18.84) = 18. On the Mercator
        // scale, 40.7°N gives y ≈ 24.09, so y is 24.
        assertEquals(18, tile.getX());
        assertEquals(24, tile.getY());
        assertEquals(64, TileUtils.getTileOverlaSize(6));
    }

    @Test
    public void rectOfRegionOverSeveralTiles() {
        TileRect rect = TileUtils.getTileRect(REGION, 6);
        // The north-east corner at 45°N, 70°W gives x 19.56 → 19 and y 23.02 → 23. The south-west
        // corner at 35°N, 80°W gives x 17.78 → 17 and y 25.35 → 25.
        assertEquals(19, rect.getNorthEastTile().getX());
        assertEquals(23, rect.getNorthEastTile().getY());
        assertEquals(17, rect.getSouthWestTile().getX());
        assertEquals(25, rect.getSouthWestTile().getY());
    }

    @Test
    public void pointOutsideRegionHasNoTile() {
        assertNull(TileUtils.getBaseTileParams(new LatLng(51.5, -0.1), REGION, 6));
        // Longitude -69.9 lies just east of the -70 edge, so the point counts as outside the
        // region.
        assertNull(TileUtils.getBaseTileParams(new LatLng(40.7, -69.9), REGION, 6));
    }

    @Test
    public void zoomIsRounded() {
        // Halves round up: 5.5 gives 6 and 5.4 gives 5.
        assertEquals(6, TileUtils.roundedZoom(5.5f));
        assertEquals(5, TileUtils.roundedZoom(5.4f));
    }
}
