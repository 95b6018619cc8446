/* Stand-in for the missing array client library (com.tpd.inform): manager of external source arrays. */
package com.tpd.inform.api;

import com.tpd.inform.data.comm.TPDConnectResponse;
import com.tpd.inform.oiu.objects.OIUTrustedCredentials;
import com.tpd.inform.oiu.utils.OIUException;

/**
 * Connects external source arrays and refreshes their cached data.
 */
public interface TPDOiuManagerIfc {

    /**
     * Connects the source array of the credential.
     */
    TPDConnectResponse connectToExternalSource(OIUTrustedCredentials credentials) throws OIUException;

    /**
     * Refreshes the cached data of a connected source array.
     */
    void refreshCache(String oiuArrayTypeName, String oiuArrayId) throws OIUException;
}
