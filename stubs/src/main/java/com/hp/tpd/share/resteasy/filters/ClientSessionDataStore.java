/* Replacement for the missing shared server module (com.hp.tpd.share): the client facts of the request the current thread serves. */
package com.hp.tpd.share.resteasy.filters;

/**
 * Client facts of the request the current thread serves, set by the server's request filter.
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

    /**
     * Sets the client facts of the current request; null ends the request.
     */
    public void setSessionData(ClientSessionData data) {
        if (data == null) {
            current.remove();
        } else {
            current.set(data);
        }
    }
}
