/* Replacement for the missing shared server module (com.hp.tpd.share): the client facts of the request the current thread serves. */
package com.hp.tpd.share.resteasy.filters;

/**
 * Client facts of the request the current thread serves, set by the server's request filter (the host, not
 * here): without it there are none.
 */
public enum ClientSessionDataStore {
    INSTANCE;

    private final ThreadLocal<ClientSessionData> current = new ThreadLocal<>();

    /**
     * Client facts of the current request, or null outside a request.
     */
    public ClientSessionData getSessionData() {
        return current.get();
    }
}
