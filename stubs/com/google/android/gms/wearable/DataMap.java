/*
 * Stand-in for the Google Play services Wearable API (no registry serves it here): the keys and
 * values of a data item.
 */
package com.google.android.gms.wearable;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
