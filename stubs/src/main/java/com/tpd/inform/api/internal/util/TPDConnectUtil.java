/* Stand-in for the missing array client library (com.tpd.inform): validates users on the connected arrays. */
package com.tpd.inform.api.internal.util;

import com.tpd.inform.api.TPDAuthenticationMethod;
import com.tpd.inform.api.direct.TPDSessionCredentials;
import com.tpd.inform.api.internal.tracker.TPDArrayQuickIndexes;
import com.tpd.inform.comm.TPDSimulatedArrays;
import com.tpd.inform.comm.tcl.tracker.TPDTclDataTrackerFactory;
import com.tpd.inform.comm.tcl.tracker.TPDUserSessionDataTracker;
import com.tpd.inform.data.comm.TPDCommInfo;
import com.tpd.inform.data.exception.TPDException;
import com.tpd.inform.data.user.TPDArrayUser;
import com.tpd.inform.data.user.TPDDomain;
import com.tpd.inform.data.user.TPDDomainPriv;
import com.tpd.inform.datastore.TPDDataStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Validates users on the connected arrays.
 */
public final class TPDConnectUtil {

    private TPDConnectUtil() {
    }

    /**
     * Returns whether any array is connected.
     */
    public static boolean hasActiveConnections() {
        return !TPDArrayQuickIndexes.getInstance().getAllComms().isEmpty();
    }

    /**
     * Validates the user on every connected array the filter accepts. Returns null when no array
     * is connected; a rejected login is recorded with status 401.
     */
    public static TPDUserValidateResponse validateUser(String user, String password, TPDAuthenticationMethod method,
            Predicate<TPDCommInfo> filter) {
        Collection<TPDCommInfo> comms = TPDArrayQuickIndexes.getInstance().getAllComms();
        if (comms.isEmpty()) {
            return null;
        }
        TPDUserValidateResponse response = new TPDUserValidateResponse();
        for (TPDCommInfo comm : comms) {
            if (!filter.test(comm)) {
                continue;
            }
            try {
                response.getArrayWwn2user().put(comm.getArrayUID(), validate(comm, user, password, method));
            } catch (TPDException e) {
                response.getArrayIp2error().put(comm.getConnectionIP(), Pair.of(401, e.getMessage()));
            }
        }
        return response;
    }

    /**
     * Validates the user on the connected array with the UID and returns it with its domain
     * privileges.
     */
    public static TPDArrayUser validateUser(String arrayUID, String user, String password,
            TPDAuthenticationMethod method) throws TPDException {
        TPDCommInfo comm = TPDArrayQuickIndexes.getInstance().findCommByArrayUID(arrayUID);
        if (comm == null) {
            throw new TPDException("Array " + arrayUID + " is not connected");
        }
        return validate(comm, user, password, method);
    }

    private static TPDArrayUser validate(TPDCommInfo comm, String user, String password,
            TPDAuthenticationMethod method) throws TPDException {
        TPDSimulatedArrays.Account account;
        try {
            account = TPDSimulatedArrays.authenticate(user, password, method);
        } catch (TPDException e) {
            TPDSimulatedArrays.audit(comm.getConnectionIP(), user, "User validation failed: " + e.getMessage());
            throw e;
        }
        Map<String, Long> domainIds = new HashMap<>();
        for (TPDDomain domain : TPDDataStore.getInstance().get(TPDDomain.class, comm.getArrayUID())) {
            domainIds.put(domain.getName(), domain.getID());
        }
        List<TPDDomainPriv> privileges = new ArrayList<>();
        if (account.domains().isEmpty()) {
            privileges.add(new TPDDomainPriv(0L, account.role()));
        }
        for (String domainName : account.domains()) {
            Long domainId = domainIds.get(domainName);
            if (domainId != null) {
                privileges.add(new TPDDomainPriv(domainId, account.role()));
            }
        }
        TPDArrayUser arrayUser = new TPDArrayUser();
        arrayUser.setName(user);
        arrayUser.setPassword(password);
        arrayUser.setAuthMethod(method);
        arrayUser.setDomainPriv(privileges);
        TPDUserSessionDataTracker tracker = TPDTclDataTrackerFactory.getInstance()
                .getUserSessionTracker(comm.getArrayUID());
        if (tracker != null) {
            tracker.addSessionArrayUser(new TPDSessionCredentials(user, password, false, method));
        }
        TPDSimulatedArrays.audit(comm.getConnectionIP(), user, "User validated (" + account.role() + ")");
        return arrayUser;
    }
}
