/*
 * Stand-in for the Google Play services Wearable API (no registry serves it here): a data item
 * to put, with its path and values.
 */
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public String getPath() {
        return path;
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
