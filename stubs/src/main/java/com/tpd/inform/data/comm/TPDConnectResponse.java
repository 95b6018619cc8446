/* Stand-in for the missing array client library (com.tpd.inform): the outcome of a connect. */
package com.tpd.inform.data.comm;

/**
 * Outcome of a connect: state, detail and the array's UID.
 */
public class TPDConnectResponse {

    private final TPDConnectionState connectionState;
    private final TPDConnectionDetailState connectionDetailState;
    private final String arrayUID;

    /**
     * Creates the response.
     */
    public TPDConnectResponse(TPDConnectionState connectionState, TPDConnectionDetailState connectionDetailState,
            String arrayUID) {
        this.connectionState = connectionState;
        this.connectionDetailState = connectionDetailState;
        this.arrayUID = arrayUID;
    }

    /**
     * Returns the resulting state.
     */
    public TPDConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Returns the resulting detail state.
     */
    public TPDConnectionDetailState getConnectionDetailState() {
        return connectionDetailState;
    }

    /**
     * Returns the UID of the connected array.
     */
    public String getArrayUID() {
        return arrayUID;
    }
}
