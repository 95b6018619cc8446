/* Replacement for the missing logic utilities module (com.hp.tpd.logic.util): keeps the array objects that lie in given domains. */
package com.hp.tpd.logic.util;

import com.tpd.inform.data.base.TPDBaseObject;
import com.tpd.inform.data.user.TPDDomain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Filters of array library objects.
 */
public final class DeviceFilterUtil {

    /** Name standing for "no domain" in a set of domain names. */
    private static final String NO_DOMAIN = "DOMAIN_###_NONE";

    private DeviceFilterUtil() {
    }

    /**
     * The objects whose domain is in the set. A domain object lies in itself; any other object lies
     * in no domain, which the set names "DOMAIN_###_NONE".
     */
    public static Collection<TPDBaseObject> filterByDomain(List<TPDBaseObject> objects, Set<String> domainNames) {
        List<TPDBaseObject> kept = new ArrayList<>();
        for (TPDBaseObject object : objects) {
            String domain = object instanceof TPDDomain ? ((TPDDomain) object).getName() : NO_DOMAIN;
            if (domainNames.contains(domain)) {
                kept.add(object);
            }
        }
        return kept;
    }
}
