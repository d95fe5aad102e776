// Stand-in for Google Maps' SupportMapFragment: its view is a plain surface with a grid and the
// markers as circles; a tap is reported as the LatLng under it (GoogleMap's linear projection
// around the camera target). The map is ready at once (callback on the next main-looper turn).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap.mView = new MapSurface(inflater.getContext(), mMap);
        return mMap.mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap.mView = null;
    }

    private static class MapSurface extends View {
        private final GoogleMap mMap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDensity;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            mDensity = context.getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xE0));
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDensity);
            mPaint.setColor(Color.rgb(0xC8, 0xCE, 0xBE));
            float step = 48 * mDensity;
            for (float x = getWidth() / 2f % step; x < getWidth(); x += step) {
                canvas.drawLine(x, 0, x, getHeight(), mPaint);
            }
            for (float y = getHeight() / 2f % step; y < getHeight(); y += step) {
                canvas.drawLine(0, y, getWidth(), y, mPaint);
            }
            double pxPerDegree = mDensity / mMap.degreesPerDp();
            float radius = 8 * mDensity;
            for (Marker marker : mMap.mMarkers) {
                float x = (float) (getWidth() / 2f + (marker.getPosition().longitude - mMap.mTarget.longitude) * pxPerDegree);
                float y = (float) (getHeight() / 2f - (marker.getPosition().latitude - mMap.mTarget.latitude) * pxPerDegree);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
                canvas.drawCircle(x, y, radius, mPaint);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(2 * mDensity);
                mPaint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every finger lift counts as a tap, even after a drag or on a marker. Google Maps
            // pans on drags, zooms on pinches, and treats marker taps as marker clicks rather than
            // map clicks.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                if (mMap.mOnMapClickListener != null) {
                    double degreesPerPx = mMap.degreesPerDp() / mDensity;
                    mMap.mOnMapClickListener.onMapClick(new LatLng(
                            mMap.mTarget.latitude - (event.getY() - getHeight() / 2f) * degreesPerPx,
                            mMap.mTarget.longitude + (event.getX() - getWidth() / 2f) * degreesPerPx));
                }
            }
            return true;
        }
    }
}
