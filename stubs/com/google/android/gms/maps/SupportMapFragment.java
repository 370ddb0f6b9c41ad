// Stand-in for Google Maps' SupportMapFragment (Play Services maps runtime is not available): an
// empty map view; getMapAsync hands the stand-in GoogleMap to the callback on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private FrameLayout mapView;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new FrameLayout(inflater.getContext());
        return mapView;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map == null) {
                    map = new GoogleMap(mapView);
                }
                callback.onMapReady(map);
            }
        });
    }
}
