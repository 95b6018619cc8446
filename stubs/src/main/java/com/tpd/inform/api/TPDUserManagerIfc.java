/* Stand-in for the missing array client library (com.tpd.inform): user and domain look-ups. */
package com.tpd.inform.api;

import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.user.TPDDomain;

/**
 * User and domain look-ups on the connected arrays.
 */
public interface TPDUserManagerIfc {

    /**
     * Returns the array's domain with the name, or null.
     */
    TPDDomain getDomain(TPDStorageArray array, String domainName);
}
