/*
 * Abstract discovery logic whose one concrete member is a static helper: it asks the connector
 * factory's discovery service about an IP address and wraps the result in
 * DiscoveredInfoGetWrapperV1.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.logic.interfaces.DiscoveryLogic;
import com.hp.tpd.foundation.web.v1.model.discovery.DiscoveredInfoV1;
import com.hp.tpd.foundation.web.v1.wrappers.discovery.DiscoveredInfoGetWrapperV1;
import com.tpd.inform.comm.TPDConnectorFactory;
import com.tpd.inform.comm.TPDDiscovery;

/**
 * Implementation of the Discovery Logic interface
 *
 */
public abstract class DeviceDiscoveryLogicV1 implements DiscoveryLogic {

    public static DiscoveredInfoV1 discoverArray(final String ipAddress) {

        // The discovery object is fetched anew on each call; this class keeps no state.
        TPDDiscovery discovery = TPDConnectorFactory.getInstance().getDiscovery();
        return new DiscoveredInfoGetWrapperV1(discovery.discover(ipAddress));
    }

}
