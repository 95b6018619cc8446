/* Replacement for the missing shared server module (com.hp.tpd.share): cache of the results of @CacheResults logic calls, per session. */
package com.hp.tpd.share.web.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Results of {@code @CacheResults} logic calls, kept per session token by the server's call
 * interceptor until a flush.
 */
public enum RequestCache {
    INSTANCE;

    private final Map<String, Map<String, Object>> resultsBySession = new ConcurrentHashMap<>();

    /**
     * Drops all cached results.
     */
    public void flushCache() {
        resultsBySession.clear();
    }

    /**
     * Drops the cached results of one session.
     */
    public void flushCache(String sessionToken) {
        if (sessionToken != null) {
            resultsBySession.remove(sessionToken);
        }
    }
}
