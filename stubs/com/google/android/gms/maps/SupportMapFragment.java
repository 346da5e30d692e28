// Stand-in for Play services (maps), which no registry here serves: only members this project calls.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap myMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a plain background view; the library's fragment renders a map.
        View view = new View(inflater.getContext());
        view.setClickable(true);
        view.setBackgroundColor(0xFFE0E8F0);
        return view;
    }

    // Ready once the view is laid out, as a real map is, so that it has a visible region.
    public void getMapAsync(final OnMapReadyCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable ready = () -> {
            if (myMap == null) {
                myMap = new GoogleMap(getView());
            }
            callback.onMapReady(myMap);
        };
        View view = getView();
        if (view.getWidth() > 0) {
            handler.post(ready);
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                v.removeOnLayoutChangeListener(this);
                handler.post(ready);
            }
        });
    }
}
