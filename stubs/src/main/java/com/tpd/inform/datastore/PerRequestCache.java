/* Stand-in for the missing array client library (com.tpd.inform): values cached for the duration of a request. */
package com.tpd.inform.datastore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values cached under a key while requests are served; invalidate drops them.
 */
public final class PerRequestCache {

    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private PerRequestCache() {
    }

    /**
     * Drops the value cached under the key.
     */
    public static void invalidate(String key) {
        if (key != null) {
            VALUES.remove(key);
        }
    }
}
