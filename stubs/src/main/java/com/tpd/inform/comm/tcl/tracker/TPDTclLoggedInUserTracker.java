/* Stand-in for the missing array client library (com.tpd.inform): the users logged in to the console. */
package com.tpd.inform.comm.tcl.tracker;

import com.tpd.inform.api.direct.TPDSessionCredentials;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users logged in to the console, by their session credentials.
 */
public enum TPDTclLoggedInUserTracker {

    /** The tracker. */
    INSTANCE;

    private final Set<TPDSessionCredentials> users = ConcurrentHashMap.newKeySet();

    /**
     * Records the user of a new session.
     */
    public void addLoggedInUser(TPDSessionCredentials credentials) {
        if (credentials != null) {
            users.add(credentials);
        }
    }

    /**
     * Forgets a user whose last session ended.
     */
    public void removeLoggedInUser(TPDSessionCredentials credentials) {
        if (credentials != null) {
            users.remove(credentials);
        }
    }
}
