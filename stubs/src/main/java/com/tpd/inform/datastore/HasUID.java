/* Stand-in for the missing array client library (com.tpd.inform): objects with a unique ID. */
package com.tpd.inform.datastore;

/**
 * An object with a unique ID.
 */
public interface HasUID {

    /**
     * Returns the unique ID.
     */
    String getUID();
}
