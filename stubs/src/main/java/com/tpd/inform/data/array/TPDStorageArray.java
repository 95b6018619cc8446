/* Stand-in for the missing array client library (com.tpd.inform): a storage array and its identity. */
package com.tpd.inform.data.array;

import com.tpd.inform.data.base.TPDBaseObject;
import com.tpd.inform.data.comm.TPDConnectionState;

/**
 * A storage array; its UID is its WWN.
 */
public class TPDStorageArray extends TPDBaseObject {

    private static final long serialVersionUID = 1L;

    private final String ipAddress;
    private final String name;
    private final String serial;
    private final String model;
    private final String version;
    private final String federationUID;
    private TPDConnectionState connectionState = TPDConnectionState.NOT_CONNECTED;

    /**
     * Creates an array with its system ID, WWN, management address and identity.
     */
    public TPDStorageArray(long id, String wwn, String ipAddress, String name, String serial, String model,
            String version, String federationUID) {
        super(id, wwn, wwn);
        this.ipAddress = ipAddress;
        this.name = name;
        this.serial = serial;
        this.model = model;
        this.version = version;
        this.federationUID = federationUID;
    }

    /**
     * Returns the management IP address.
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Returns the system name.
     */
    public String getName() {
        return name;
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

    /**
     * Returns the federation the array belongs to, or null when it is not federated.
     */
    public String getFederationUID() {
        return federationUID;
    }

    /**
     * Returns the connection state.
     */
    public TPDConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Sets the connection state.
     */
    public void setConnectionState(TPDConnectionState connectionState) {
        this.connectionState = connectionState;
    }
}
