/*
 * Checks that StringCache.get returns "" for a missing key, for a key stored with a null value,
 * and for every key after clear().
 */
package info.iso8583.nfcreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringCacheTest {
    @Test
    public void putGetAndClear() {
        StringCache cache = new StringCache();
        cache.put("a", "1");
        cache.put("b", null);
        assertEquals("1", cache.get("a"));
        assertEquals("", cache.get("b"));
        assertEquals("", cache.get("missing"));
        cache.clear();
        assertEquals("", cache.get("a"));
    }
}
