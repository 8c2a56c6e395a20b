// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services Maps, not served by any registry).
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing a plain grey view in place of a map. getMapAsync hands its GoogleMap to the
 * callback on the main thread once the fragment's view exists.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mMapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new FrameLayout(inflater.getContext());
        mMapView.setBackgroundColor(Color.rgb(0xCC, 0xCC, 0xCC));
        deliver();
        return mMapView;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mPending.add(callback);
        if (mMapView != null) {
            deliver();
        }
    }

    private void deliver() {
        mHandler.post(() -> {
            List<OnMapReadyCallback> callbacks = new ArrayList<>(mPending);
            mPending.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(mMap);
            }
        });
    }
}
