// Stand-in for Google Maps' GoogleMap: camera, markers and the click listener of the plain map
// that SupportMapFragment draws. Linear projection: a dp spans 360 / (256 * 2^zoom) degrees, as on
// the equator of the real map.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    LatLng mTarget = new LatLng(0, 0);
    float mZoom = 2;
    final List<Marker> mMarkers = new ArrayList<>();
    OnMapClickListener mOnMapClickListener;
    View mView;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
        mMarkers.add(marker);
        invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mTarget = update.mTarget;
        if (!Float.isNaN(update.mZoom)) {
            mZoom = Math.max(0, Math.min(21, update.mZoom));
        }
        invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    double degreesPerDp() {
        return 360 / (256 * Math.pow(2, mZoom));
    }

    private void invalidate() {
        if (mView != null) {
            mView.invalidate();
        }
    }
}
