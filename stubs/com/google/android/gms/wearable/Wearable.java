/*
 * Stand-in for the Google Play services Wearable API (no registry serves it here).
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api<?> API = new Api<Void>("Wearable.API");
    public static final DataApi DataApi = new DataApi();
}
