/*
 * Holds one login request as a mutable bean. Each field is filled by a setter, and the session
 * logic reads it back through the getters of SessionCredentialsSetV1. Two setters guard their
 * input: a null method or a timeout of zero or less falls back to the same value the field started
 * with. The result is that getAuthMethod never returns null and getSessionTimeout never returns a
 * value at or below zero unless the default itself is.
 */
package com.hp.tpd.foundation.web.v1.wrappers.session;

import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsSetV1;
import com.tpd.inform.api.TPDAuthenticationMethod;

/**
 * Bean of a login request, filled from its JSON. Unset fields keep usable defaults: a CLEAR
 * login, no admin, not internal, the default timeout.
 */
public class SessionCredentialsSetWrapperV1 implements SessionCredentialsSetV1 {

    private String userName;

    private String password;

    /**
     * Starts at CLEAR, so a request that never calls setAuthMethod still carries a method.
     */
    private TPDAuthenticationMethod authMethod = TPDAuthenticationMethod.CLEAR;

    private String localChallenge;

    private String sourceToken;

    private boolean adminLogin;

    /**
     * Starts at the default, so a request that never calls setSessionTimeout still carries a
     * timeout.
     */
    private int sessionTimeout = SessionContextV1.DEFAULT_SESSION_TIMEOUT;

    private boolean internal;

    private String purpose;

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public TPDAuthenticationMethod getAuthMethod() {
        return authMethod;
    }

    /**
     * Null keeps a CLEAR login.
     */
    @Override
    public void setAuthMethod(TPDAuthenticationMethod authMethod) {
        // The null check keeps the field's non-null rule after construction as well as before it.
        this.authMethod = authMethod != null ? authMethod : TPDAuthenticationMethod.CLEAR;
    }

    @Override
    public String getLocalChallenge() {
        return localChallenge;
    }

    public void setLocalChallenge(String localChallenge) {
        this.localChallenge = localChallenge;
    }

    @Override
    public String getSourceToken() {
        return sourceToken;
    }

    @Override
    public void setSourceToken(String sourceToken) {
        this.sourceToken = sourceToken;
    }

    /**
     * Uses the get prefix rather than is because the interface declares it that way.
     */
    @Override
    public boolean getAdminLogin() {
        return adminLogin;
    }

    @Override
    public void setAdminLogin(boolean adminLogin) {
        this.adminLogin = adminLogin;
    }

    @Override
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * A timeout of zero or less counts as none given and keeps the default.
     */
    public void setSessionTimeout(int sessionTimeout) {
        // For example, 30 is kept, while 0 and -5 both store DEFAULT_SESSION_TIMEOUT, the same
        // value the field started with.
        this.sessionTimeout = sessionTimeout > 0 ? sessionTimeout : SessionContextV1.DEFAULT_SESSION_TIMEOUT;
    }

    @Override
    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    @Override
    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
