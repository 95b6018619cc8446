/* Replacement for the missing shared server module (com.hp.tpd.share): the client facts of the REST request being served. */
package com.hp.tpd.share.resteasy.filters;

/**
 * Client facts of the REST request being served.
 */
public class ClientSessionData {

    private final String clientIp;

    /**
     * Facts of a request from the given client address.
     */
    public ClientSessionData(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * Address of the client.
     */
    public String getClientIp() {
        return clientIp;
    }
}
