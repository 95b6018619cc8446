package com.hp.tpd.foundation.web.v1.model.session;

import com.tpd.inform.api.TPDAuthenticationMethod;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The credentials a session logged in with.
 */
public interface SessionCredentialsV1 {

    /**
     * The user name is written to JSON; together with authMethod, it is all a serialized
     * credential shows.
     */
    @JsonProperty("userName")
    String getUserName();

    /**
     * The password; never written to JSON.
     */
    @JsonIgnore
    String getPassword();

    @JsonProperty("authMethod")
    TPDAuthenticationMethod getAuthMethod();
}
