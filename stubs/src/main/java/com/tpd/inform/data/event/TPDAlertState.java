/* Stand-in for the missing array client library (com.tpd.inform): states of an application alert. */
package com.tpd.inform.data.event;

/**
 * State of an application alert.
 */
public enum TPDAlertState {
    /** Raised and not yet handled. */
    NEW,
    /** Resolved by the application itself. */
    AUTOFIXED
}
