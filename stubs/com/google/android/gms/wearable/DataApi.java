/*
 * Stand-in for the Google Play services Wearable API (no registry serves it here): no watch is
 * paired here, so the data items put are kept, the last one per path, for whoever reads them.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataApi {
    private final Map<String, PutDataRequest> items = new LinkedHashMap<>();

    public synchronized void putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (client.isConnected()) {
            items.put(request.getPath(), request);
        }
    }

    public synchronized PutDataRequest getDataItem(String path) {
        return items.get(path);
    }
}
