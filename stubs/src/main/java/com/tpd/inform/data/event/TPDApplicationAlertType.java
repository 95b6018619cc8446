/* Stand-in for the missing array client library (com.tpd.inform): kinds of application alert about arrays. */
package com.tpd.inform.data.event;

/**
 * Kinds of application alert raised about an array connection.
 */
public enum TPDApplicationAlertType {
    /** The array was disconnected. */
    SYSTEM_DISCONNECTED,
    /** The link to the array was lost. */
    SYSTEM_LINK_LOST
}
