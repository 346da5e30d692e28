// Stand-in for Play services (maps), which no registry here serves: only members this project calls.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TileOverlay {
    private final GoogleMap myMap;
    private final List<TileOverlay> myOwner;
    private final TileProvider myProvider;
    private final Map<String, Tile> myTiles = new HashMap<>();
    private boolean myVisible;

    public TileOverlay(GoogleMap map, List<TileOverlay> owner, TileOverlayOptions options) {
        myMap = map;
        myOwner = owner;
        myProvider = options.getTileProvider();
        owner.add(this);
        setVisible(options.isVisible());
    }

    // Also called by GoogleMap after each camera move.
    public void setVisible(boolean visible) {
        myVisible = visible;
        if (!visible || !myOwner.contains(this)) {
            return;
        }
        // Unlike Play services, which fetches tiles asynchronously, this stub calls getTile
        // synchronously here for each visible tile at the rounded zoom.
        int z = Math.round(myMap.getCameraPosition().zoom), n = 1 << z;
        VisibleRegion r = myMap.getProjection().getVisibleRegion();
        int x0 = tile(r.farLeft.longitude, false, n), x1 = tile(r.farRight.longitude, false, n);
        int y0 = tile(r.farLeft.latitude, true, n), y1 = tile(r.nearLeft.latitude, true, n);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                String key = x + "_" + y + "_" + z;
                Tile tile = myTiles.containsKey(key) ? null : myProvider.getTile(x, y, z);
                if (tile != null) {
                    myTiles.put(key, tile);
                }
            }
        }
    }

    private static int tile(double degrees, boolean isLatitude, int n) {
        double f = !isLatitude ? (degrees + 180) / 360
                : (1 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(degrees) / 2)) / Math.PI) / 2;
        return Math.max(0, Math.min(n - 1, (int) Math.floor(f * n + 1e-9)));
    }

    public boolean isVisible() {
        return myVisible;
    }

    public void clearTileCache() {
        myTiles.clear();
        setVisible(myVisible);
    }

    public void remove() {
        myTiles.clear();
        myOwner.remove(this);
    }

    /**
     * Play services' TileOverlay has no getTiles; this stub exposes the tiles it has fetched.
     */
    public Map<String, Tile> getTiles() {
        return myTiles;
    }
}
