/*
 * Maps text keys to text values in a ConcurrentHashMap, so requests may read and write at once.
 * Entries never expire and stay until removed by key or all cleared.
 */
package kd.epm.epbs.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A text cache of this process, shared by all requests.
 */
public class LocalCache {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    /**
     * Null when the key is absent.
     */
    public String getIfPresent(String key) {
        return values.get(key);
    }

    /**
     * ConcurrentHashMap throws NullPointerException on a null key or value.
     */
    public void put(String key, String value) {
        values.put(key, value);
    }

    public void invalidateByKey(String key) {
        values.remove(key);
    }

    public void invalidateAll() {
        values.clear();
    }
}
