/* Stand-in for the missing array client library (com.tpd.inform): a domain of an array. */
package com.tpd.inform.data.user;

import com.tpd.inform.data.base.TPDBaseObject;

/**
 * A domain of an array, identified by its ID on that array.
 */
public class TPDDomain extends TPDBaseObject {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * Creates the domain with its ID and name on the given array.
     */
    public TPDDomain(long id, String name, String arrayUID) {
        super(id, arrayUID + "/domain/" + id, arrayUID);
        this.name = name;
    }

    /**
     * Returns the domain name.
     */
    public String getName() {
        return name;
    }
}
