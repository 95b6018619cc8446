/* Replacement for the missing shared server module (com.hp.tpd.share): shared table of the connection state of each array. */
package com.hp.tpd.share.server;

import com.tpd.inform.data.comm.TPDConnectionDetailState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connection state of each array by UID, shared by the server's modules.
 */
public final class ConnectionStateArrays {

    private static final Map<String, Boolean> CONNECTED = new ConcurrentHashMap<>();

    private static final Map<String, TPDConnectionDetailState> DETAILS = new ConcurrentHashMap<>();

    private ConnectionStateArrays() {
    }

    /**
     * Records whether the array is connected (an unknown UID, null, is ignored).
     */
    public static void updateConnectState(String arrayUID, boolean connected) {
        if (arrayUID != null) {
            CONNECTED.put(arrayUID, connected);
            DETAILS.remove(arrayUID);
        }
    }

    /**
     * Records whether the array is connected, with the detail of its state.
     */
    public static void updateConnectState(String arrayUID, boolean connected, TPDConnectionDetailState detail) {
        if (arrayUID != null) {
            CONNECTED.put(arrayUID, connected);
            if (detail == null) {
                DETAILS.remove(arrayUID);
            } else {
                DETAILS.put(arrayUID, detail);
            }
        }
    }
}
