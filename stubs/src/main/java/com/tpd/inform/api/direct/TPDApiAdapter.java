/* Stand-in for the missing array client library (com.tpd.inform): opens and closes array connections. */
package com.tpd.inform.api.direct;

import com.tpd.inform.api.TPDApi;
import com.tpd.inform.api.TPDAuthenticationMethod;
import com.tpd.inform.api.internal.tracker.TPDArrayQuickIndexes;
import com.tpd.inform.comm.TPDSimulatedArrays;
import com.tpd.inform.comm.tcl.socket.security.TPDTrustManager;
import com.tpd.inform.comm.tcl.tracker.TPDTclDataTrackerFactory;
import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.base.TPDBaseObject;
import com.tpd.inform.data.comm.TPDCommInfo;
import com.tpd.inform.data.comm.TPDConnectResponse;
import com.tpd.inform.data.comm.TPDConnectionDetailState;
import com.tpd.inform.data.comm.TPDConnectionState;
import com.tpd.inform.data.comm.TPDTrustedCredentials;
import com.tpd.inform.data.exception.AlreadyConnectedException;
import com.tpd.inform.data.exception.TPDException;
import com.tpd.inform.data.user.TPDDomain;
import com.tpd.inform.data.user.TPDStaticRole;
import com.tpd.inform.datastore.TPDDataStore;
import com.tpd.inform.util.TPDI18N;

import java.util.Arrays;

/**
 * Opens and closes the connections to the simulated arrays. A connected array is in the data
 * store (with its domains), in the quick indexes and has a user session tracker.
 */
public final class TPDApiAdapter {

    private static final TPDApiAdapter INSTANCE = new TPDApiAdapter();

    private TPDApiAdapter() {
    }

    /**
     * Returns the adapter.
     */
    public static TPDApiAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * Connects and logs in to the array of the credential. A secure credential needs the array's
     * certificate in the truststore or the registered validator's approval. The user must have an
     * account whose role is one of the given roles. The options value is not used by simulated
     * arrays.
     */
    public TPDConnectResponse connect(TPDTrustedCredentials creds, String appName, String appVersion,
            TPDAuthenticationMethod method, long options, TPDStaticRole[] roles) throws TPDException {
        String ip = TPDSimulatedArrays.loopbackIp(creds.getIpAddress());
        if (ip == null) {
            throw new TPDException(TPDI18N.getLocalizedString("Error.CLI_SOCKET_CONN") + " " + creds.getSystemAddress());
        }
        TPDStorageArray array;
        synchronized (this) {
            if (TPDArrayQuickIndexes.getInstance().findCommByIP(ip) != null) {
                throw new AlreadyConnectedException("Array " + ip + " is already connected");
            }
            if (creds.isSecure()) {
                TPDTrustManager.checkServerTrusted(TPDTrustManager.DEFAULT_STORE_DIR,
                        TPDApi.getInstance().getCertificateValidator(), TPDSimulatedArrays.getCertificateChain(ip));
            }
            try {
                TPDSimulatedArrays.Account account = TPDSimulatedArrays.authenticate(creds.getUserName(),
                        creds.getPassword(), method);
                if (roles != null && roles.length > 0 && !Arrays.asList(roles).contains(account.role())) {
                    throw new TPDException("Invalid user (" + creds.getUserName() + "): role " + account.role()
                            + " is not allowed");
                }
            } catch (TPDException e) {
                TPDSimulatedArrays.audit(ip, creds.getUserName(), "Login failed: " + e.getMessage());
                throw e;
            }
            array = TPDSimulatedArrays.describe(ip);
            array.setConnectionState(TPDConnectionState.CONNECTED);
            TPDDataStore store = TPDDataStore.getInstance();
            store.removeArrayObjects(array.getArrayUID());
            store.put(array);
            for (TPDDomain domain : TPDSimulatedArrays.domains(array.getArrayUID())) {
                store.put(domain);
            }
            TPDArrayQuickIndexes.getInstance().updateIndexedData(array);
            TPDArrayQuickIndexes.getInstance().addComm(new TPDCommInfo(ip, array.getArrayUID(), creds.getUserName()));
            TPDTclDataTrackerFactory.getInstance().openTracker(array.getArrayUID());
            creds.setHostName(array.getName());
            TPDSimulatedArrays.audit(ip, creds.getUserName(), "Connected (" + appName + " " + appVersion + ")");
        }
        String arrayUID = array.getArrayUID();
        TPDApi.getInstance().notifyListeners(listener -> listener.connected(ip, arrayUID));
        return new TPDConnectResponse(TPDConnectionState.CONNECTED, TPDConnectionDetailState.CONNECTION_ESTABLISHED,
                arrayUID);
    }

    /**
     * Closes the connection to the array at the IP, if any; removeFromCache also drops the array
     * from the data store, otherwise it stays there as not connected. The close is complete on
     * return, so waitForDisconnect needs no extra waiting.
     */
    public void disconnect(String ip, boolean waitForDisconnect, boolean removeFromCache, String reason) {
        String loopbackIp = TPDSimulatedArrays.loopbackIp(ip);
        String text = reason == null ? "" : reason;
        String message = text.isEmpty() ? "Disconnected" : "Disconnected: " + text;
        TPDCommInfo comm;
        synchronized (this) {
            comm = loopbackIp == null ? null : TPDArrayQuickIndexes.getInstance().removeComm(loopbackIp);
            if (comm == null) {
                return;
            }
            TPDDataStore store = TPDDataStore.getInstance();
            if (removeFromCache) {
                store.removeArrayObjects(comm.getArrayUID());
            } else {
                TPDBaseObject array = store.get(comm.getArrayUID());
                if (array instanceof TPDStorageArray) {
                    ((TPDStorageArray) array).setConnectionState(TPDConnectionState.NOT_CONNECTED);
                }
            }
            TPDTclDataTrackerFactory.getInstance().closeTracker(comm.getArrayUID());
            TPDSimulatedArrays.audit(loopbackIp, comm.getUserName(), message);
        }
        TPDApi.getInstance().notifyListeners(
                listener -> listener.disconnected(loopbackIp, comm.getArrayUID(), false, text));
    }
}
