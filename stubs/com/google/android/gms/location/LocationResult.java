/*
 * Stand-in for Google Play services location (no registry serves it here): the fix that the
 * fused provider puts into the app's PendingIntent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public class LocationResult {
    static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_LOCATION_RESULT);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return new LocationResult((Location) intent.getParcelableExtra(EXTRA_LOCATION_RESULT));
    }

    public Location getLastLocation() {
        return location;
    }
}
