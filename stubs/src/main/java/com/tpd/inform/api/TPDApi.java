/* Stand-in for the missing array client library (com.tpd.inform): the entry point of the array library. */
package com.tpd.inform.api;

import com.tpd.inform.api.direct.TPDApiAdapter;
import com.tpd.inform.api.internal.tracker.TPDArrayQuickIndexes;
import com.tpd.inform.comm.TPDSimulatedArrays;
import com.tpd.inform.comm.tcl.tracker.TPDTclDataTrackerFactory;
import com.tpd.inform.comm.tcl.tracker.TPDUserSessionDataTracker;
import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.comm.TPDCommInfo;
import com.tpd.inform.data.comm.TPDConnectResponse;
import com.tpd.inform.data.comm.TPDConnectionDetailState;
import com.tpd.inform.data.comm.TPDConnectionState;
import com.tpd.inform.data.comm.TPDValidateCertificateIfc;
import com.tpd.inform.data.exception.TPDException;
import com.tpd.inform.data.user.TPDDomain;
import com.tpd.inform.datastore.TPDDataStore;
import com.tpd.inform.oiu.objects.OIUTrustedCredentials;
import com.tpd.inform.oiu.utils.OIUException;
import com.tpd.inform.util.TPDI18N;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point of the array library: arrays, connection listeners, certificate validator, user
 * and external-source managers.
 */
public final class TPDApi {

    private static final Logger logger = Logger.getLogger(TPDApi.class.getName());
    private static final TPDApi INSTANCE = new TPDApi();

    private final List<TPDConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final TPDArrayManager arrayManager = new TPDArrayManager();
    private final TPDOiuManagerIfc oiuManager = new OiuManager();
    private volatile TPDValidateCertificateIfc certificateValidator;

    private TPDApi() {
    }

    /**
     * Returns the API.
     */
    public static TPDApi getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the known array with the management IP; fails when there is none.
     */
    public static TPDStorageArray getStorageArrayByIpAddress(String ip) throws TPDException {
        String arrayUID = TPDArrayQuickIndexes.getInstance().findArrayUIDByIP(ip);
        TPDStorageArray array = getStorageArrayByUID(arrayUID);
        if (array == null) {
            throw new TPDException("No array is known at " + ip);
        }
        return array;
    }

    /**
     * Returns the known array with the UID, or null.
     */
    public static TPDStorageArray getStorageArrayByUID(String uid) throws TPDException {
        return INSTANCE.arrayManager.getArray(uid);
    }

    /**
     * Registers a listener for connection events.
     */
    public void addConnectionListener(TPDConnectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Passes an event to every listener; a failing listener is logged and skipped.
     */
    public void notifyListeners(Consumer<TPDConnectionListener> event) {
        for (TPDConnectionListener listener : listeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                logger.log(Level.WARNING, "Connection listener failed", e);
            }
        }
    }

    /**
     * Returns the external-source manager.
     */
    public TPDOiuManagerIfc getOiuManager() {
        return oiuManager;
    }

    /**
     * Returns the library version.
     */
    public String getVersion() {
        return "1.0";
    }

    /**
     * Returns the array registry.
     */
    public TPDArrayManager getArrayManager() {
        return arrayManager;
    }

    /**
     * Returns whether the array's data is loaded: a simulated array's is, as soon as it is connected.
     */
    public boolean isInitialGlobalLoadComplete(TPDStorageArray array) {
        return array != null && TPDArrayQuickIndexes.getInstance().findCommByArrayUID(array.getArrayUID()) != null;
    }

    /**
     * Installs the callback asked about untrusted certificates during a secure connect.
     */
    public void registerCertificateValidator(TPDValidateCertificateIfc validator) {
        certificateValidator = validator;
    }

    /**
     * Returns the registered certificate callback, or null.
     */
    public TPDValidateCertificateIfc getCertificateValidator() {
        return certificateValidator;
    }

    /**
     * Returns the IPs of the live connections.
     */
    public Collection<String> getConnectedIPs() {
        List<String> ips = new ArrayList<>();
        for (TPDCommInfo comm : TPDArrayQuickIndexes.getInstance().getAllComms()) {
            ips.add(comm.getConnectionIP());
        }
        return ips;
    }

    /**
     * Closes the connection to the IP.
     */
    public void disconnect(String ip, String reason) {
        TPDApiAdapter.getInstance().disconnect(ip, true, true, reason);
    }

    /**
     * Closes the user's temporary sessions on the arrays.
     */
    public void removeTempConnectors(String username, Collection<String> arrayUIDs) {
        for (String arrayUID : arrayUIDs) {
            TPDUserSessionDataTracker tracker = TPDTclDataTrackerFactory.getInstance().getUserSessionTracker(arrayUID);
            if (tracker != null) {
                tracker.removeUser(username);
            }
        }
    }

    /**
     * Returns the user and domain look-ups.
     */
    public TPDUserManagerIfc getUserManager() {
        return (array, domainName) -> {
            if (array == null) {
                return null;
            }
            for (TPDDomain domain : TPDDataStore.getInstance().get(TPDDomain.class, array.getArrayUID())) {
                if (domain.getName().equals(domainName)) {
                    return domain;
                }
            }
            return null;
        };
    }

    /**
     * External sources served by the simulated arrays at loopback addresses, logged in with the
     * arrays' accounts. Each connected source is known by its type and ID and maps to the time of
     * its last cache refresh (the epoch until the first one).
     */
    private static final class OiuManager implements TPDOiuManagerIfc {

        private final Map<String, Instant> lastRefresh = new ConcurrentHashMap<>();

        @Override
        public TPDConnectResponse connectToExternalSource(OIUTrustedCredentials credentials) throws OIUException {
            String ip = TPDSimulatedArrays.loopbackIp(credentials.getIpAddress());
            if (ip == null) {
                throw new OIUException(TPDI18N.getLocalizedString("Error.CLI_SOCKET_CONN") + " "
                        + credentials.getSystemAddress());
            }
            try {
                TPDSimulatedArrays.authenticate(credentials.getUserName(), credentials.getPassword(),
                        TPDAuthenticationMethod.CLEAR);
            } catch (TPDException e) {
                throw new OIUException(e.getMessage());
            }
            String type = credentials.getOiuArrayType() == null ? null : credentials.getOiuArrayType().name();
            lastRefresh.put(type + "/" + credentials.getOiuArrayId(), Instant.EPOCH);
            return new TPDConnectResponse(TPDConnectionState.CONNECTED, TPDConnectionDetailState.CONNECTION_ESTABLISHED,
                    TPDSimulatedArrays.describe(ip).getArrayUID());
        }

        @Override
        public void refreshCache(String oiuArrayTypeName, String oiuArrayId) throws OIUException {
            String source = oiuArrayTypeName + "/" + oiuArrayId;
            if (lastRefresh.replace(source, Instant.now()) == null) {
                throw new OIUException("External source " + source + " is not connected");
            }
            logger.info("Refreshed the cached data of external source " + source);
        }
    }
}
