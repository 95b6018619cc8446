/* Stand-in for the missing array client library (com.tpd.inform): checks a user's right to an array operation. */
package com.tpd.inform.api.internal.util;

import com.tpd.inform.api.TPDOperation;
import com.tpd.inform.api.internal.tracker.TPDArrayQuickIndexes;
import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.exception.TPDConnectionShutdownException;
import com.tpd.inform.data.exception.TPDInvalidArrayStateException;
import com.tpd.inform.data.user.TPDArrayUser;
import com.tpd.inform.data.user.TPDDomainPriv;
import com.tpd.inform.datastore.TPDDataStore;

/**
 * Checks a user's right to perform an operation on an array.
 */
public final class TPDValidationUtil {

    private TPDValidationUtil() {
    }

    /**
     * Returns whether the user's role in the domain (any domain for -1) is at least the
     * operation's least role (BROWSE &lt; EDIT &lt; SUPER). Throws TPDConnectionShutdownException
     * when the array is not connected and TPDInvalidArrayStateException when its data is missing.
     */
    public static boolean isOperationAllowed(String arrayUID, TPDOperation operation, long domainId,
            TPDArrayUser user) {
        if (TPDArrayQuickIndexes.getInstance().findCommByArrayUID(arrayUID) == null) {
            throw new TPDConnectionShutdownException("The connection to array " + arrayUID + " is shut down");
        }
        if (!(TPDDataStore.getInstance().get(arrayUID) instanceof TPDStorageArray)) {
            throw new TPDInvalidArrayStateException("The data of array " + arrayUID + " is not loaded");
        }
        if (operation.getLeastRole() == null || user.getDomainPriv() == null) {
            return false;
        }
        for (TPDDomainPriv privilege : user.getDomainPriv()) {
            if ((domainId == -1L || privilege.getDomainID() == domainId) && privilege.getRole() != null
                    && privilege.getRole().compareTo(operation.getLeastRole()) >= 0) {
                return true;
            }
        }
        return false;
    }
}
