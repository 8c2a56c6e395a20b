// Stand-in for com.google.android.gms.maps.UiSettings (Google Play services Maps, not served by any registry).
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * One flag backs all four gesture getters; the public class also has a setter per gesture,
     * each kept apart.
     */
    private boolean mGestures = true;
    private boolean mCompass = true;
    private boolean mMyLocationButton = true;
    private boolean mZoomControls = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        mGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return mGestures;
    }

    public boolean isZoomGesturesEnabled() {
        return mGestures;
    }

    public boolean isTiltGesturesEnabled() {
        return mGestures;
    }

    public boolean isRotateGesturesEnabled() {
        return mGestures;
    }

    public boolean isCompassEnabled() {
        return mCompass;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButton;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControls;
    }
}
