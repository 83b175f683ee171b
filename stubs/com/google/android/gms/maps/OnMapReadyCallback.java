/*
 * Stand-in for the Google Maps Android API (no registry serves it here): called when the map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
