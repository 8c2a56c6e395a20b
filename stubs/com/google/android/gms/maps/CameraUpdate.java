// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services Maps, not served by any registry).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** A camera move: to a whole position, or to a target and zoom keeping tilt and bearing. */
public final class CameraUpdate {

    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final float mZoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        mPosition = position;
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return mPosition != null ? mPosition : new CameraPosition(mTarget, mZoom, current.tilt, current.bearing);
    }
}
