// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services Maps, not served by any registry).
package com.google.android.gms.maps.model;

/** A marker on the map, holding the values of the options it was added with. */
public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
