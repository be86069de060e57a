/*
 * Maps string keys to string values in an ArrayMap sized for 50 entries. get returns an empty
 * string for a missing key or null value, and clear also resets note.
 */
package info.iso8583.nfcreader;

import android.util.ArrayMap;

public class StringCache {
    private final ArrayMap<String, String> cache = new ArrayMap<>(50);
    private String note = "";

    public StringCache() {
        cache.clear();
    }

    public void clear() {
        cache.clear();
        note = "";
    }

    public String get(String key) {
        String s = cache.get(key);
        return s == null ? "" : s;
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }
}
