// Stand-in for Play services (maps), which no registry here serves: only members this project calls.
package com.google.android.gms.maps;

import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final View myView;
    private final UiSettings myUiSettings = new UiSettings();
    private final List<TileOverlay> myOverlays = new ArrayList<>();
    private CameraPosition myCamera = new CameraPosition(new LatLng(0, 0), 2);
    private float myMinZoom = 2, myMaxZoom = 21;
    private OnCameraChangeListener myListener;

    GoogleMap(View view) {
        myView = view;
    }

    public UiSettings getUiSettings() {
        return myUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.myPosition;
        myCamera = new CameraPosition(p.target, Math.max(myMinZoom, Math.min(myMaxZoom, p.zoom)));
        for (TileOverlay o : new ArrayList<>(myOverlays)) {
            o.setVisible(o.isVisible());
        }
        // Here the listener runs synchronously inside moveCamera, while the Maps SDK delivers
        // camera changes later, on the main thread.
        if (myListener != null) {
            myListener.onCameraChange(myCamera);
        }
    }

    public CameraPosition getCameraPosition() {
        return myCamera;
    }

    public Projection getProjection() {
        return new Projection(myCamera, myView.getWidth(), myView.getHeight(),
                myView.getResources().getDisplayMetrics().density);
    }

    public void setMaxZoomPreference(float zoom) {
        myMaxZoom = zoom;
    }

    public void setMinZoomPreference(float zoom) {
        myMinZoom = zoom;
    }

    public float getMaxZoomLevel() {
        return myMaxZoom;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        myListener = listener;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return new TileOverlay(this, myOverlays, options);
    }

    public void clear() {
        for (TileOverlay o : new ArrayList<>(myOverlays)) {
            o.remove();
        }
    }
}
