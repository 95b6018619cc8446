/* Stand-in for the missing array client library (com.tpd.inform): the users with sessions on one array. */
package com.tpd.inform.comm.tcl.tracker;

import com.tpd.inform.api.direct.TPDSessionCredentials;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users validated on one array, by their session credentials.
 */
public class TPDUserSessionDataTracker {

    private final Set<TPDSessionCredentials> users = ConcurrentHashMap.newKeySet();

    /**
     * Records a user validated on the array.
     */
    public void addSessionArrayUser(TPDSessionCredentials credentials) {
        users.add(credentials);
    }

    /**
     * Forgets the user with these credentials (matched by value).
     */
    public void removeSessionArrayUser(TPDSessionCredentials credentials) {
        users.remove(credentials);
    }

    /**
     * Forgets every entry of the user name.
     */
    public void removeUser(String username) {
        users.removeIf(credentials -> credentials.getUsername().equals(username));
    }
}
