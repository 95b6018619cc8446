/* Stand-in for the missing array client library (com.tpd.inform): the credentials of a console session. */
package com.tpd.inform.api.direct;

import com.tpd.inform.api.TPDAuthenticationMethod;

import java.util.Objects;

/**
 * Immutable credentials of a console session, equal when all fields are equal.
 */
public class TPDSessionCredentials {

    private final String username;
    private final String password;
    private final boolean localAdmin;
    private final TPDAuthenticationMethod authMethod;

    /**
     * Creates the credentials.
     */
    public TPDSessionCredentials(String username, String password, boolean localAdmin,
            TPDAuthenticationMethod authMethod) {
        this.username = username;
        this.password = password;
        this.localAdmin = localAdmin;
        this.authMethod = authMethod;
    }

    /**
     * Returns the login user name.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns whether this is a local-admin login.
     */
    public boolean isLocalAdmin() {
        return localAdmin;
    }

    /**
     * Returns the authentication method.
     */
    public TPDAuthenticationMethod getAuthMethod() {
        return authMethod;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TPDSessionCredentials)) {
            return false;
        }
        TPDSessionCredentials that = (TPDSessionCredentials) other;
        return localAdmin == that.localAdmin && Objects.equals(username, that.username)
                && Objects.equals(password, that.password) && authMethod == that.authMethod;
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password, localAdmin, authMethod);
    }
}
