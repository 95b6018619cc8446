package com.hp.tpd.foundation.web.v1.model.trusted;

import com.tpd.inform.data.comm.TPDTrustedCredentials;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Read view of a trusted connection to an array.
 */
public interface TrustedCredentialsGetV1 {

    /**
     * The wrapped array library object; not shown in JSON.
     */
    @JsonIgnore
    TPDTrustedCredentials getApiObject();

    /**
     * uid identifies the credential. arrayUID below is the array's WWN and stays null until the
     * first connect, so the two cannot stand in for each other.
     */
    @JsonProperty("uid")
    String getUID();

    /**
     * The host name or IP address as the user entered it.
     */
    @JsonProperty("systemAddress")
    String getSystemAddress();

    /**
     * ipAddress and hostName can differ from systemAddress, which keeps what the user typed.
     */
    @JsonProperty("ipAddress")
    String getIpAddress();

    @JsonProperty("hostName")
    String getHostName();

    @JsonProperty("userName")
    String getUserName();

    @JsonProperty("port")
    int getPort();

    /**
     * Whether the connection is to be kept up.
     */
    @JsonProperty("connect")
    boolean isConnect();

    /**
     * Whether the credential is kept in the lockbox.
     */
    @JsonProperty("save")
    boolean isSave();

    /**
     * "CONNECTION_" and the state, e.g. "CONNECTION_CONNECTED".
     */
    @JsonProperty("connectionState")
    String getConnectionState();

    @JsonProperty("connectionDetailState")
    String getConnectionDetailState();

    /**
     * The array's WWN; null before the first connect.
     */
    @JsonProperty("arrayUID")
    String getArrayUID();

    /**
     * Whether the array's initial load is complete.
     */
    @JsonProperty("initialLoadComplete")
    boolean isInitialLoadComplete();

    /**
     * The error of a bulk update for this credential, or null.
     */
    @JsonProperty("errorMessage")
    String getErrorMessage();
}
