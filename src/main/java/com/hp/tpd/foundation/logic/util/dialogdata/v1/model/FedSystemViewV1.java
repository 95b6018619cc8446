package com.hp.tpd.foundation.logic.util.dialogdata.v1.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * View of one array that belongs to a federation.
 */
public interface FedSystemViewV1 {

    /**
     * The JSON names are fixed by the annotations, so renaming a getter does not change the JSON.
     */
    @JsonProperty("arrayUID")
    String getArrayUID();

    @JsonProperty("ipAddress")
    String getIpAddress();

    @JsonProperty("federationUID")
    String getFederationUID();
}
