/*
 * Stand-in for the Google Maps Android API (no registry serves it here): makes marker images.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
