package com.hp.tpd.foundation.web.v1.model.trusted;

import com.tpd.inform.data.comm.TPDTrustedCredentials;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A request to create or change trusted connections. Fields left out are null or false and mean
 * "no change".
 */
public interface TrustedCredentialsSetV1 {

    /**
     * connect and save are Boolean so that a missing value (null) can be told from false.
     * certValidated and updateConnect are primitives and read as false when left out.
     */
    @JsonProperty("userName")
    String getUserName();

    @JsonProperty("password")
    String getPassword();

    @JsonProperty("systemAddress")
    String getSystemAddress();

    /**
     * Whether the connection is to be kept up; null when not given.
     */
    @JsonProperty("connect")
    Boolean isConnect();

    /**
     * Whether the credential is kept in the lockbox; null when not given.
     */
    @JsonProperty("save")
    Boolean isSave();

    /**
     * The detail state a disconnect ends in, by name, or null.
     */
    @JsonProperty("finalDetailState")
    String getFinalDetailState();

    /**
     * Whether the user has accepted the array's certificate.
     */
    @JsonProperty("certValidated")
    boolean getCertValidated();

    /**
     * Whether to store the connect flag once the connect or disconnect is done.
     */
    @JsonProperty("updateConnect")
    boolean isUpdateConnect();

    /**
     * The fingerprint of the certificate being accepted, or null.
     */
    @JsonProperty("certFingerprint")
    String getCertFingerprint();

    /**
     * The credential UIDs of a bulk connect or disconnect.
     */
    @JsonProperty("uidList")
    List<String> getUidList();

    /**
     * A new array library object holding this request's values; the port is -1 when none was
     * given.
     */
    @JsonIgnore
    TPDTrustedCredentials getApiObject();
}
