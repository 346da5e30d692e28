// Stand-in for Play services (maps), which no registry here serves: only members this project calls.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Stored only; the library applies them.
     */
    private boolean myZoomControlsEnabled, myRotateGesturesEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        myZoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        myRotateGesturesEnabled = enabled;
    }
}
