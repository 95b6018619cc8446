/* Stand-in for the missing array client library (com.tpd.inform): read access to the array data store. */
package com.tpd.inform.datastore;

import java.util.Map;

/**
 * Read access to the objects of the connected arrays.
 */
public interface TPDDataStoreInterface {

    /**
     * Returns the array's objects of the class keyed by their ID; empty when there are none.
     */
    <T> Map<Long, T> mapById(Class<T> cls, String arrayUID);
}
