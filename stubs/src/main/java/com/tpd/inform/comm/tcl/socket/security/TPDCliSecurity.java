/* Stand-in for the missing array client library (com.tpd.inform): fetches an array's certificate chain. */
package com.tpd.inform.comm.tcl.socket.security;

import com.tpd.inform.comm.TPDSimulatedArrays;
import com.tpd.inform.data.comm.TPDCertificate;
import com.tpd.inform.data.exception.TPDException;

/**
 * Fetches the certificate chain an array presents on its secure CLI port.
 */
public final class TPDCliSecurity {

    private TPDCliSecurity() {
    }

    /**
     * Returns the chain, leaf first, of the array at the address. Fails when no array answers
     * there (only loopback addresses have one).
     */
    public static TPDCertificate[] getCertificate(String ip, int port, int timeoutMs) throws TPDException {
        String loopbackIp = TPDSimulatedArrays.loopbackIp(ip);
        if (loopbackIp == null) {
            throw new TPDException("No array answers at " + ip + ":" + port);
        }
        return TPDSimulatedArrays.getCertificateChain(loopbackIp);
    }
}
