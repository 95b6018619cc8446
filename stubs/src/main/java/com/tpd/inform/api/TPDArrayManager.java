/* Stand-in for the missing array client library (com.tpd.inform): the registry of known arrays. */
package com.tpd.inform.api;

import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.base.TPDBaseObject;
import com.tpd.inform.datastore.TPDDataStore;
import com.tpd.inform.datastore.immutable.IList;

/**
 * The arrays known to the data store.
 */
public class TPDArrayManager {

    /**
     * Returns all arrays, possibly none.
     */
    public IList<TPDStorageArray> getAllArrays() {
        return TPDDataStore.getInstance().get(TPDStorageArray.class);
    }

    /**
     * Returns the array with the UID, or null.
     */
    public TPDStorageArray getArray(String arrayUID) {
        TPDBaseObject object = TPDDataStore.getInstance().get(arrayUID);
        return object instanceof TPDStorageArray ? (TPDStorageArray) object : null;
    }
}
