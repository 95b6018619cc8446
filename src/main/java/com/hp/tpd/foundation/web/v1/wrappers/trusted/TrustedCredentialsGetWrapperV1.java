/*
 * Gives a read-only view of a TPDTrustedCredentials held by DeviceGetWrapper. It reads most values
 * from that object on each call, so changes to the object show through. Nullable Boolean flags
 * become plain booleans, with null read as false. Connection states are turned into enum-name
 * strings, with the main state given a CONNECTION_ prefix. Two fields, the initial-load flag and
 * the error message, live only in the wrapper and are filled through its setters.
 */
package com.hp.tpd.foundation.web.v1.wrappers.trusted;

import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsGetV1;
import com.hp.tpd.share.web.wrappers.base.DeviceGetWrapper;
import com.tpd.inform.data.comm.TPDTrustedCredentials;

/**
 * Read-through view of a TPDTrustedCredentials, plus the load flag and error message the logic
 * adds.
 */
public class TrustedCredentialsGetWrapperV1 extends DeviceGetWrapper implements TrustedCredentialsGetV1 {

    /**
     * Not read from the wrapped credentials; it stays false until setInitialLoadComplete is
     * called.
     */
    private boolean initialLoadComplete;

    private String errorMessage;

    /**
     * Wraps the given credentials.
     */
    public TrustedCredentialsGetWrapperV1(TPDTrustedCredentials credentials) {
        super(credentials);
    }

    @Override
    public TPDTrustedCredentials getApiObject() {
        // The cast holds because the only constructor passes a TPDTrustedCredentials to the
        // superclass.
        return (TPDTrustedCredentials) apiObject;
    }

    @Override
    public String getUID() {
        return getApiObject().getUID();
    }

    @Override
    public String getSystemAddress() {
        return getApiObject().getSystemAddress();
    }

    @Override
    public String getIpAddress() {
        return getApiObject().getIpAddress();
    }

    @Override
    public String getHostName() {
        return getApiObject().getHostName();
    }

    @Override
    public String getUserName() {
        return getApiObject().getUserName();
    }

    @Override
    public int getPort() {
        return getApiObject().getPort();
    }

    @Override
    public boolean isConnect() {
        // Boolean.TRUE.equals gives false for both null and FALSE, so an unset flag never causes
        // an unboxing exception.
        return Boolean.TRUE.equals(getApiObject().isConnect());
    }

    @Override
    public boolean isSave() {
        return Boolean.TRUE.equals(getApiObject().isSave());
    }

    /**
     * "CONNECTION_" and the state's name, or null when no state is set.
     */
    @Override
    public String getConnectionState() {
        // A state whose constant is CONNECTED comes out as CONNECTION_CONNECTED, which is the
        // string the test support waits for.
        return getApiObject().getConnectionState() == null ? null
                : "CONNECTION_" + getApiObject().getConnectionState().name();
    }

    @Override
    public String getConnectionDetailState() {
        // Unlike the main state, the detail state is returned as the bare enum name with no
        // prefix.
        return getApiObject().getConnectionDetailState() == null ? null
                : getApiObject().getConnectionDetailState().name();
    }

    @Override
    public String getArrayUID() {
        return getApiObject().getArrayUID();
    }

    @Override
    public boolean isInitialLoadComplete() {
        return initialLoadComplete;
    }

    public void setInitialLoadComplete(boolean initialLoadComplete) {
        this.initialLoadComplete = initialLoadComplete;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Held only in the wrapper; the wrapped credentials are not changed.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
