/* Stand-in for the missing array client library (com.tpd.inform): connection states of an array. */
package com.tpd.inform.data.comm;

/**
 * Connection state of an array or trusted credential.
 */
public enum TPDConnectionState {
    /** Never connected. */
    NEW,
    /** A connect is in progress. */
    CONNECTING,
    /** Connected. */
    CONNECTED,
    /** Not connected. */
    NOT_CONNECTED;

    /**
     * Returns the wire name, e.g. CONNECTION_CONNECTED.
     */
    public String toEnumString() {
        return "CONNECTION_" + name();
    }
}
