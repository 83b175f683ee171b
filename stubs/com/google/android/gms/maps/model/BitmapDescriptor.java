/*
 * Stand-in for the Google Maps Android API (no registry serves it here): an image for a marker.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
