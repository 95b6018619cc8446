/* Stand-in for the missing array client library (com.tpd.inform): detail of an array connection state. */
package com.tpd.inform.data.comm;

/**
 * Why a connection is in its state.
 */
public enum TPDConnectionDetailState {
    NO_CONNECTION_ATTEMPT,
    CONNECT_IN_PROGRESS,
    CONNECTION_ESTABLISHED,
    UNABLE_CONNECT,
    INVALID_CREDENTIALS,
    CERT_VALIDATION_NEEDED,
    CACERT_UPLOAD_NEEDED,
    MAX_ARRAYS_CONNECTED,
    USER_DISCONNECTED,
    LOST_CONNECTION,
    CONNECTION_REMOVED,
    TOO_MANY_CLI_CONNECTIONS,
    UNSUPPORTED_FCLASS,
    UNSUPPORTED_TCLASS,
    CACHE_REFRESH_NEEDED,
    CACHE_REFRESH_IN_PROGRESS,
    CACHE_REFRESH_COMPLETED,
    CACHE_REFRESH_FAILED;

    /**
     * Returns the wire name, which is the constant name.
     */
    public String toEnumString() {
        return name();
    }
}
