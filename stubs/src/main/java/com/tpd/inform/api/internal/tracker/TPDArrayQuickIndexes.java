/* Stand-in for the missing array client library (com.tpd.inform): look-up indexes of arrays and live connections. */
package com.tpd.inform.api.internal.tracker;

import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.comm.TPDCommInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Quick look-ups: the live connections by array IP (the connection list) and the known arrays'
 * UIDs by IP.
 */
public final class TPDArrayQuickIndexes {

    private static final TPDArrayQuickIndexes INSTANCE = new TPDArrayQuickIndexes();

    private final Map<String, TPDCommInfo> commByIp = new ConcurrentHashMap<>();
    private final Map<String, String> arrayUidByIp = new ConcurrentHashMap<>();

    private TPDArrayQuickIndexes() {
    }

    /**
     * Returns the indexes.
     */
    public static TPDArrayQuickIndexes getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the live connection to the IP, or null.
     */
    public TPDCommInfo findCommByIP(String ip) {
        return ip == null ? null : commByIp.get(ip);
    }

    /**
     * Returns the live connection to the array with the UID, or null.
     */
    public TPDCommInfo findCommByArrayUID(String arrayUID) {
        for (TPDCommInfo comm : commByIp.values()) {
            if (comm.getArrayUID().equals(arrayUID)) {
                return comm;
            }
        }
        return null;
    }

    /**
     * Returns the UID of the known array at the IP, or null.
     */
    public String findArrayUIDByIP(String ip) {
        return ip == null ? null : arrayUidByIp.get(ip);
    }

    /**
     * Returns a snapshot of the live connections.
     */
    public Collection<TPDCommInfo> getAllComms() {
        return new ArrayList<>(commByIp.values());
    }

    /**
     * Indexes the array by its IP.
     */
    public void updateIndexedData(TPDStorageArray array) {
        arrayUidByIp.put(array.getIpAddress(), array.getArrayUID());
    }

    /**
     * Adds a live connection.
     */
    public void addComm(TPDCommInfo comm) {
        commByIp.put(comm.getConnectionIP(), comm);
    }

    /**
     * Removes and returns the live connection to the IP, or null.
     */
    public TPDCommInfo removeComm(String ip) {
        return commByIp.remove(ip);
    }
}
