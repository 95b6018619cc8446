/* Stand-in for the missing array client library (com.tpd.inform): an array user and its domain privileges. */
package com.tpd.inform.data.user;

import com.tpd.inform.api.TPDAuthenticationMethod;

import java.io.Serializable;
import java.util.List;

/**
 * A user of an array with its login and domain privileges.
 */
public class TPDArrayUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String password;
    private TPDAuthenticationMethod authMethod;
    private List<TPDDomainPriv> domainPriv;

    /**
     * Returns the user name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the user name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns how the user authenticated.
     */
    public TPDAuthenticationMethod getAuthMethod() {
        return authMethod;
    }

    /**
     * Sets how the user authenticated.
     */
    public void setAuthMethod(TPDAuthenticationMethod authMethod) {
        this.authMethod = authMethod;
    }

    /**
     * Returns the domain privileges, or null when unknown.
     */
    public List<TPDDomainPriv> getDomainPriv() {
        return domainPriv;
    }

    /**
     * Sets the domain privileges.
     */
    public void setDomainPriv(List<TPDDomainPriv> domainPriv) {
        this.domainPriv = domainPriv;
    }
}
