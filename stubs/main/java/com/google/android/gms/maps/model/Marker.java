// Stand-in for Google Maps' Marker: a marker on the stand-in map; changes redraw the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng mPosition;
    private String mTitle;
    private final Runnable mOnChange;

    /** Made by the stand-in GoogleMap, which passes what redraws it. */
    public Marker(MarkerOptions options, Runnable onChange) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mOnChange = onChange;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        mOnChange.run();
    }
}
