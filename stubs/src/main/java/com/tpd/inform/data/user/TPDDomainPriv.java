/* Stand-in for the missing array client library (com.tpd.inform): a user's role in one domain. */
package com.tpd.inform.data.user;

import java.io.Serializable;

/**
 * A user's role in one domain; domain ID 0 means no domain.
 */
public class TPDDomainPriv implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long domainID;
    private final TPDStaticRole role;

    /**
     * Creates the privilege.
     */
    public TPDDomainPriv(long domainID, TPDStaticRole role) {
        this.domainID = domainID;
        this.role = role;
    }

    /**
     * Returns the domain ID, 0 for no domain.
     */
    public long getDomainID() {
        return domainID;
    }

    /**
     * Returns the role held in the domain.
     */
    public TPDStaticRole getRole() {
        return role;
    }
}
