// Stand-in for Play services (maps), which no registry here serves: only members this project calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
