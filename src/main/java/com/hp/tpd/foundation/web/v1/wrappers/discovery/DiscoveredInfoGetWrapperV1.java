/*
 * Presents a discovered device to the web API through DiscoveredInfoV1. The constructor hands a
 * TPDDiscoveredInfo to DeviceGetWrapper, and each getter reads its value from that object on every
 * call, so no data is copied.
 */
package com.hp.tpd.foundation.web.v1.wrappers.discovery;

import com.hp.tpd.foundation.web.v1.model.discovery.DiscoveredInfoV1;
import com.hp.tpd.share.web.wrappers.base.DeviceGetWrapper;
import com.hp.tpd.share.web.wrappers.base.OverallState;
import com.tpd.inform.data.discovery.TPDDiscoveredInfo;

import java.util.List;

public class DiscoveredInfoGetWrapperV1 extends DeviceGetWrapper  implements
        DiscoveredInfoV1 {

    public DiscoveredInfoGetWrapperV1(final TPDDiscoveredInfo actual) {
        super(actual);
    }

    public OverallState getState() {
        return null;
    }

    @Override
    public List<String> getMgmtAddress() {
        // The cast relies on apiObject holding the TPDDiscoveredInfo type that the constructor
        // accepts.
        return ((TPDDiscoveredInfo) apiObject).getMgmtAddress();
    }

    @Override
    public String getSerial() {
        return ((TPDDiscoveredInfo) apiObject).getSerial();
    }

    @Override
    public String getModel() {
        return ((TPDDiscoveredInfo) apiObject).getModel();
    }

    @Override
    public String getVersion() {
        return ((TPDDiscoveredInfo) apiObject).getVersion();
    }

}
