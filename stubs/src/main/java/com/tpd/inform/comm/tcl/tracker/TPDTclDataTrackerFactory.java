/* Stand-in for the missing array client library (com.tpd.inform): the per-array user session trackers. */
package com.tpd.inform.comm.tcl.tracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one user session tracker per connected array.
 */
public final class TPDTclDataTrackerFactory {

    private static final TPDTclDataTrackerFactory INSTANCE = new TPDTclDataTrackerFactory();

    private final Map<String, TPDUserSessionDataTracker> trackers = new ConcurrentHashMap<>();

    private TPDTclDataTrackerFactory() {
    }

    /**
     * Returns the factory.
     */
    public static TPDTclDataTrackerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the array's tracker, or null when the array is not connected.
     */
    public TPDUserSessionDataTracker getUserSessionTracker(String arrayUID) {
        return arrayUID == null ? null : trackers.get(arrayUID);
    }

    /**
     * Starts a new, empty tracker for a newly connected array.
     */
    public void openTracker(String arrayUID) {
        trackers.put(arrayUID, new TPDUserSessionDataTracker());
    }

    /**
     * Drops the tracker of a disconnected array.
     */
    public void closeTracker(String arrayUID) {
        trackers.remove(arrayUID);
    }
}
