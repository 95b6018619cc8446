package com.hp.tpd.foundation.web.v1.wrappers.session;

import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsV1;
import com.tpd.inform.api.TPDAuthenticationMethod;

/**
 * A copy of the credentials a session logged in with.
 */
public class SessionCredentialsWrapperV1 implements SessionCredentialsV1 {

    /**
     * Every field is final and set only by the constructor, so an instance never changes after it
     * is built.
     */
    private final String userName;

    private final String password;

    private final boolean localAdmin;

    private final TPDAuthenticationMethod authMethod;

    /**
     * Credentials of the given user, password, admin flag and login method.
     */
    public SessionCredentialsWrapperV1(String userName, String password, boolean localAdmin,
            TPDAuthenticationMethod authMethod) {
        // No null checks here. Unlike the set wrapper, authMethod may be null.
        this.userName = userName;
        this.password = password;
        this.localAdmin = localAdmin;
        this.authMethod = authMethod;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Whether these are the local administrator's credentials.
     */
    public boolean isLocalAdmin() {
        return localAdmin;
    }

    @Override
    public TPDAuthenticationMethod getAuthMethod() {
        return authMethod;
    }
}
