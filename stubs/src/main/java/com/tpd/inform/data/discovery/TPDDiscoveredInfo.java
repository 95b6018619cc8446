/* Stand-in for the missing array client library (com.tpd.inform): what a discovery probe found at an address. */
package com.tpd.inform.data.discovery;

import java.util.List;

/**
 * What a discovery probe found: management addresses (empty when no array answered) and the
 * array's identity.
 */
public class TPDDiscoveredInfo {

    private final List<String> mgmtAddress;
    private final String serial;
    private final String model;
    private final String version;

    /**
     * Creates the result.
     */
    public TPDDiscoveredInfo(List<String> mgmtAddress, String serial, String model, String version) {
        this.mgmtAddress = mgmtAddress;
        this.serial = serial;
        this.model = model;
        this.version = version;
    }

    /**
     * Returns the management addresses.
     */
    public List<String> getMgmtAddress() {
        return mgmtAddress;
    }

    /**
     * Returns the serial number.
     */
    public String getSerial() {
        return serial;
    }

    /**
     * Returns the model.
     */
    public String getModel() {
        return model;
    }

    /**
     * Returns the OS version.
     */
    public String getVersion() {
        return version;
    }
}
