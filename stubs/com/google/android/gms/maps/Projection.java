// Stand-in for Play services (maps), which no registry here serves: only members this project calls.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng myTarget;
    private final double myWorld, myX, myY;
    private final int myWidth, myHeight;

    /**
     * Ignores tilt and bearing, which the library's projection includes.
     */
    Projection(CameraPosition camera, int width, int height, float density) {
        myTarget = camera.target;
        myWorld = 256 * density * Math.pow(2, camera.zoom);
        myX = (myTarget.longitude + 180) / 360 * myWorld;
        double f = Math.toRadians(myTarget.latitude);
        myY = (1 - Math.log(Math.tan(Math.PI / 4 + f / 2)) / Math.PI) / 2 * myWorld;
        myWidth = width;
        myHeight = height;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(at(0, myHeight), at(myWidth, myHeight), at(0, 0), at(myWidth, 0));
    }

    public LatLng fromScreenLocation(Point point) {
        return at(point.x, point.y);
    }

    private LatLng at(int x, int y) {
        double dx = x - myWidth / 2.0, dy = y - myHeight / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (myY + dy) / myWorld))));
        double lng = (myX + dx) / myWorld * 360 - 180;
        return new LatLng(dy == 0 ? myTarget.latitude : lat, dx == 0 ? myTarget.longitude : lng);
    }
}
