/*
 * Stand-in for the Google Maps Android API (no registry serves it here): where the map camera looks.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
