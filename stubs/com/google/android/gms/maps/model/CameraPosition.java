// Stand-in for Play services (maps), which no registry here serves: only members this project calls.
package com.google.android.gms.maps.model;

/**
 * Lacks the tilt and bearing the library's class holds.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng myTarget;
        private float myZoom;

        public Builder target(LatLng target) {
            myTarget = target;
            return this;
        }

        public Builder zoom(float zoom) {
            myZoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(myTarget, myZoom);
        }
    }
}
