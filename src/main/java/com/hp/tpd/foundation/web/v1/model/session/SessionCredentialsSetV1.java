package com.hp.tpd.foundation.web.v1.model.session;

import com.tpd.inform.api.TPDAuthenticationMethod;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A login request: the credentials plus how the session is to be made.
 */
public interface SessionCredentialsSetV1 extends SessionCredentialsV1 {

    /**
     * Same JSON names as the getters inherited from SessionCredentialsV1, so a request read from
     * JSON fills them.
     */
    @JsonProperty("userName")
    void setUserName(String userName);

    /**
     * Read from JSON here, while getPassword is ignored on output, so a password comes in but
     * never goes out.
     */
    @JsonProperty("password")
    void setPassword(String password);

    @JsonProperty("authMethod")
    void setAuthMethod(TPDAuthenticationMethod authMethod);

    /**
     * The local challenge that proves a CERTIFICATE login comes from this host.
     */
    @JsonProperty("localChallenge")
    String getLocalChallenge();

    /**
     * The token of a session to clone, or null for a new login.
     */
    @JsonProperty("sourceToken")
    String getSourceToken();

    @JsonProperty("sourceToken")
    void setSourceToken(String sourceToken);

    /**
     * Whether to log in as the local administrator.
     */
    @JsonProperty("adminLogin")
    boolean getAdminLogin();

    @JsonProperty("adminLogin")
    void setAdminLogin(boolean adminLogin);

    /**
     * Minutes of idleness after which the new session is logged out; always positive.
     */
    @JsonProperty("sessionTimeout")
    int getSessionTimeout();

    /**
     * Whether the session is an internal (background) one.
     */
    @JsonProperty("internal")
    boolean isInternal();

    /**
     * What the session is for, added to the audit message; may be null.
     */
    @JsonProperty("purpose")
    String getPurpose();
}
