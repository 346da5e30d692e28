// Stand-in for Play services (maps), which no registry here serves: only members this project calls.
package com.google.android.gms.maps.model;

import java.util.Objects;

public final class LatLng {
    public final double latitude, longitude;

    /**
     * Kept as given; the library clamps latitude and wraps longitude.
     */
    public LatLng(double lat, double lng) {
        latitude = lat;
        longitude = lng;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && Double.compare(latitude, ((LatLng) o).latitude) == 0
                && Double.compare(longitude, ((LatLng) o).longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
