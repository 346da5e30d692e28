// Stand-in for Play services (maps), which no registry here serves: only members this project calls.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider myProvider;
    private boolean myVisible = true;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        myProvider = provider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        myVisible = visible;
        return this;
    }

    public TileProvider getTileProvider() {
        return myProvider;
    }

    public boolean isVisible() {
        return myVisible;
    }
}
