// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services Maps, not served by any registry).
package com.google.android.gms.maps.model;

/** A marker image, here kept as the drawable resource it names. */
public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
