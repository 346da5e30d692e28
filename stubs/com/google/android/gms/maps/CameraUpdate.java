// Stand-in for Play services (maps), which no registry here serves: only members this project calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition myPosition;

    CameraUpdate(CameraPosition position) {
        myPosition = position;
    }
}
