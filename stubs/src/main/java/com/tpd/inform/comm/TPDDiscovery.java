/* Stand-in for the missing array client library (com.tpd.inform): probes an address for an array. */
package com.tpd.inform.comm;

import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.discovery.TPDDiscoveredInfo;

import java.util.Collections;
import java.util.List;

/**
 * Probes an address for an array.
 */
public class TPDDiscovery {

    /**
     * Returns what answers at the address: the simulated array's identity at a loopback address,
     * otherwise an empty result (no management address, no identity).
     */
    public TPDDiscoveredInfo discover(String ipAddress) {
        String ip = TPDSimulatedArrays.loopbackIp(ipAddress);
        if (ip == null) {
            return new TPDDiscoveredInfo(Collections.emptyList(), null, null, null);
        }
        TPDStorageArray array = TPDSimulatedArrays.describe(ip);
        return new TPDDiscoveredInfo(List.of(array.getIpAddress()), array.getSerial(), array.getModel(),
                array.getVersion());
    }
}
