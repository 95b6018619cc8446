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
     * The cached result of the call key for the session, or null.
     */
    public Object getResult(String sessionToken, String callKey) {
        Map<String, Object> results = resultsBySession.get(sessionToken);
        return results == null ? null : results.get(callKey);
    }

    /**
     * Caches the result of the call key for the session.
     */
    public void putResult(String sessionToken, String callKey, Object result) {
        resultsBySession.computeIfAbsent(sessionToken, token -> new ConcurrentHashMap<>()).put(callKey, result);
    }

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
