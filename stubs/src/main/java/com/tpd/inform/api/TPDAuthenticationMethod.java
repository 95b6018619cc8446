/* Stand-in for the missing array client library (com.tpd.inform): how a user authenticates. */
package com.tpd.inform.api;

/**
 * How a user proves its identity to an array.
 */
public enum TPDAuthenticationMethod {
    /** User name and password. */
    CLEAR,
    /** Client certificate, already checked by the web server; only the account must exist. */
    CERTIFICATE
}
