/*
 * Manages trusted credentials for storage arrays: it validates and creates them, connects and
 * disconnects them on background threads, persists their connection state, and reacts to
 * connection events from the API. Credentials with the save flag set live in the lockbox, and the
 * rest live in two in-memory maps that every lookup checks first. Connection threads write state
 * back through store, which also publishes the connected flag to ConnectionStateArrays. A
 * listener, a heartbeat job and a monitor job are created once and shared by all instances.
 * Certificates the API cannot accept are parked by fingerprint until a caller stores them in the
 * truststore.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.audit.AuditLogger;
import com.hp.tpd.foundation.intercomm.TrustedCredentialsCommunicator;
import com.hp.tpd.foundation.logic.interfaces.SessionLogic;
import com.hp.tpd.foundation.logic.interfaces.TrustedConnectionsLogic;
import com.hp.tpd.foundation.logic.util.dialogdata.v1.model.FedSystemViewV1;
import com.hp.tpd.foundation.logic.util.dialogdata.v1.wrappers.FedSystemViewWrapperV1;
import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsGetV1;
import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsSetV1;
import com.hp.tpd.foundation.web.v1.wrappers.trusted.TrustedCredentialsGetWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.trusted.TrustedCredentialsSetWrapperV1;
import com.hp.tpd.notification.intercomm.AlertCommunicator;
import com.hp.tpd.notification.web.v1.model.alerts.AlertV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.BaseRuntimeException;
import com.hp.tpd.share.CredentialUtils;
import com.hp.tpd.share.OIUCredentialUtils;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.chrp.errors.ExtendedErrorMessage;
import com.hp.tpd.share.chrp.errors.ExtendedErrorMessages;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.security.CertificateValidationException;
import com.hp.tpd.share.security.wrappers.CertificateWrapperV1;
import com.hp.tpd.share.server.ConnectionStateArrays;
import com.hp.tpd.share.web.cache.RequestCache;
import com.hp.tpd.share.web.wrappers.util.WrapperUtil;
import com.tpd.inform.api.TPDApi;
import com.tpd.inform.api.TPDAuthenticationMethod;
import com.tpd.inform.api.TPDConnectionListener;
import com.tpd.inform.api.TPDOiuManagerIfc;
import com.tpd.inform.api.direct.TPDApiAdapter;
import com.tpd.inform.api.internal.tracker.TPDArrayQuickIndexes;
import com.tpd.inform.comm.TPDConnectorFactory;
import com.tpd.inform.comm.tcl.socket.security.TPDCliSecurity;
import com.tpd.inform.comm.tcl.socket.security.TPDTrustManager;
import com.tpd.inform.comm.tcl.xml.TPDTclOperationsDefsXMLReader;
import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.comm.TPDCertificate;
import com.tpd.inform.data.comm.TPDCommInfo;
import com.tpd.inform.data.comm.TPDConnectResponse;
import com.tpd.inform.data.comm.TPDConnectionDetailState;
import com.tpd.inform.data.comm.TPDConnectionState;
import com.tpd.inform.data.comm.TPDTrustedCredentials;
import com.tpd.inform.data.comm.TPDValidateCertificateIfc;
import com.tpd.inform.data.event.TPDAlertState;
import com.tpd.inform.data.event.TPDApplicationAlertType;
import com.tpd.inform.data.exception.AlreadyConnectedException;
import com.tpd.inform.data.exception.TPDException;
import com.tpd.inform.data.user.TPDStaticRole;
import com.tpd.inform.datastore.TPDDataStore;
import com.tpd.inform.datastore.immutable.IList;
import com.tpd.inform.oiu.objects.OIUTrustedCredentials;
import com.tpd.inform.oiu.utils.OIUException;
import com.tpd.inform.util.TPDDirUtil;
import com.tpd.inform.util.TPDI18N;
import com.tpd.inform.util.TPDJobScheduler;
import com.tpd.inform.util.TPDPeriodicJob;
import com.tpd.inform.util.TPDThreadContext;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * The class is also the certificate validator the API calls during handshakes. Nearly all of its
 * state is static, so every instance shares the same maps, caches and background jobs.
 */
public class DeviceTrustedConnectionsLogicV1 implements TrustedConnectionsLogic, TPDValidateCertificateIfc {

    /**
     * Timeout in milliseconds, default 10000. It applies both to the reachability socket in
     * validate and to the certificate fetch in getCertificate.
     */
    public static final Integer CONNECT_VALIDATE_TIMEOUT = ServerConfig.getValueAsInteger("connect.validate.timeout.ms",
            10000);

    /**
     * Held while ConnectionThread.connect counts active connections, so each caller's count and
     * limit check run as one step.
     */
    private static Object connectionCountLock = new Object();

    /**
     * Maps IP address to UID for credentials whose save flag is off. It must change together with
     * localUid2creds, because getTrustedCredentialsTPDbyIP reads through both maps.
     */
    private static Map<String, String> localCredsIp2uid = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Unsaved credentials keyed by UID. They exist only in memory, and the lookup helpers return
     * them ahead of any lockbox entry.
     */
    private static Map<String, TPDTrustedCredentials> localUid2creds = Collections.synchronizedMap(new HashMap<String, TPDTrustedCredentials>());

    /**
     * Last detail state recorded for each credential UID. _removeConnections writes
     * CONNECTION_REMOVED here, and that value makes disconnect and _updateConnections skip the
     * UID. create and _updateConnections overwrite the entry with the credential's current detail
     * state.
     */
    private static Map<String, TPDConnectionDetailState> credRemovedMap = new ConcurrentHashMap<String, TPDConnectionDetailState>();

    /**
     * Marks, per IP, that a shutdown or restart triggered by the listener is underway. Entries
     * expire two minutes after their last write, so a marker left true clears itself.
     * ConnectionThread.updateState also resets it to false once a connection is established.
     */
    private static Cache<String, Boolean> arraysThatAreShuttingDownConnection = CacheBuilder.newBuilder()
            .expireAfterWrite(2L, TimeUnit.MINUTES).build();
    /**
     * Marks that a connect is in flight. connect writes and checks it by UID, and the heartbeat
     * looks it up by IP address. Entries expire two minutes after writing.
     */
    private static Cache<String, Boolean> arraysThatAreConnecting = CacheBuilder.newBuilder()
            .expireAfterWrite(2L, TimeUnit.MINUTES).build();

    /**
     * This attribute is used to get an instance of the {@link Logger} class.
     */
    protected static Logger logger = Logger.getLogger(DeviceTrustedConnectionsLogicV1.class);

    private String TPD_API_APP_DIR = "StoreServMC";

    /**
     * Certificates waiting for a user decision, keyed by fingerprint. validateSelfSigned and
     * validateCaSigned fill it, and storeValidatedCertificate drains it.
     */
    private static Map<String, TPDCertificate> certsPendingValidation = Collections.synchronizedMap(new HashMap<>());

    /**
     * Guards lazy creation of the shared listener, jobs and OIU manager, so concurrent
     * constructors create each one at most once.
     */
    private static Object constructorLock = new Object();
    private static ConnectionListener connectionListener;
    private static HeartbeatManager heartbeat;
    private static ConnectionMonitor connectionMonitor;

    /**
     * Fetched once from the API. The OIU threads use it to connect sources and to refresh their
     * caches.
     */
    private static TPDOiuManagerIfc tpdOiuManager = null;

    /**
     * Every instance sets the API application directory. The listener, heartbeat, monitor and OIU
     * manager are created only by the first constructor that finds them null. The heartbeat
     * interval comes from connections.heartbeatInterval, with a default of 5.
     */
    public DeviceTrustedConnectionsLogicV1() {
        TPDDirUtil.setAppDir(TPD_API_APP_DIR);
        synchronized (constructorLock) {
            if (connectionListener == null) {
                connectionListener = new ConnectionListener();
                TPDApi.getInstance().addConnectionListener(connectionListener);
            }
        }

        synchronized (constructorLock) {
            if (heartbeat == null) {
                heartbeat = new HeartbeatManager(ServerConfig.getValueAsInteger("connections.heartbeatInterval", 5));
            }
            if (connectionMonitor == null) {
                // The property is read with "false" as its default, so the monitor starts unless
                // the property is set to some other value.
                if (System.getProperty("run.under.testhelper", "false").equals("false")) {
                    connectionMonitor = new ConnectionMonitor();
                }
            }
        }

        synchronized (constructorLock) {
            if (tpdOiuManager == null) {
                tpdOiuManager = TPDApi.getInstance().getOiuManager();
            }
        }
    }

    /**
     * For public callers an unresolvable address is an error: 400 with Foundation.0006.
     */
    @Override
    public String getSystemWWN(String systemAddress) throws BaseException {

        return getSystemWWN(systemAddress, true);
    }

    /**
     * Resolves the address through DNS, then looks up the resulting IP in the quick index to get
     * the array UID. It returns null when the quick index has no comm info for that IP. With
     * dnsFailureFatal false, an unknown host also returns null instead of throwing.
     */
    private String getSystemWWN(String systemAddress, boolean dnsFailureFatal) throws BaseException {
        try {
            InetAddress inet = InetAddress.getByName(systemAddress);
            TPDCommInfo commInfo = TPDArrayQuickIndexes.getInstance().findCommByIP(inet.getHostAddress());
            return commInfo != null ? commInfo.getArrayUID() : null;
        } catch (UnknownHostException e) {
            if (dnsFailureFatal) {
                throw new BaseException("Unknown System Address " + systemAddress, 400)
                        .setExtendedErrorMessage("Foundation.0006", new String[]{systemAddress});
            }
            return null;
        }
    }

    /**
     * Creates one credential. It rejects an empty user name (Foundation.0033), password (0034) or
     * system address (0035), and defaults a null connect or save flag to true. It then probes the
     * address, rejects duplicates with 409, optionally starts a connection, stores the credential,
     * and returns it re-read by UID.
     */
    @Override
    public TrustedCredentialsGetV1 create(JsonActionParameters<TrustedCredentialsSetV1> parameters,
            SessionLogic sessionLogic) throws BaseException {
        TrustedCredentialsSetWrapperV1 wrapper = parameters.convert(TrustedCredentialsSetWrapperV1.class);
        if (wrapper.getUserName() == null || wrapper.getUserName().isEmpty()) {
            throw new BaseException("valid username must be provided", 400)
                    .setExtendedErrorMessage("Foundation.0033", new String[0]);
        }
        if (wrapper.getPassword() == null || wrapper.getPassword().isEmpty()) {
            throw new BaseException("valid password must be provided", 400)
                    .setExtendedErrorMessage("Foundation.0034", new String[0]);
        }
        if (wrapper.getSystemAddress() == null || wrapper.getSystemAddress().isEmpty()) {
            throw new BaseException("valid systemAddress must be provided", 400)
                    .setExtendedErrorMessage("Foundation.0035", new String[0]);
        }
        if (wrapper.isConnect() == null) {
            // default to true
            wrapper.setConnect(true);
        }
        if (wrapper.isSave() == null) {
            // default to true
            wrapper.setSave(true);
        }
        // Created and modified times are stamped before any check, so the stored record carries
        // them whichever path follows.
        TPDTrustedCredentials createCreds = wrapper.getApiObject();
        createCreds.setAtlasCreated(Calendar.getInstance());
        createCreds.setAtlasModified(Calendar.getInstance());

        // A port of -1 means no port was given. Secure credentials get 5783 and others get 5782,
        // so validate probes the port the connection will use.
        if (createCreds.getPort() == -1) {
            if (createCreds.isSecure()) {
                createCreds.setPort(5783);
            } else {
                createCreds.setPort(5782);
            }
        }

        // The duplicate check uses the address that validate resolved, so a host name and its IP
        // are treated as the same system.
        InetAddress inetAddress = validate(createCreds);
        if (isCredentialExists(inetAddress)) {
            throw new BaseException("Trusted Credentials already exist", 409)
                    .setExtendedErrorMessage("Foundation.0005", new String[0]);
        }

        // With connect off, the credential is stored as NEW with NO_CONNECTION_ATTEMPT. Otherwise
        // connect hands over to a ConnectionThread, which sets CONNECTING before returning and may
        // change the state further in the background.
        if (createCreds.isConnect() == null || !createCreds.isConnect()) {
            createCreds.setConnectionState(TPDConnectionState.NEW);
            createCreds.setConnectionDetailState(TPDConnectionDetailState.NO_CONNECTION_ATTEMPT);
        } else {
            connect(createCreds, sessionLogic, "User Action");
        }

        // Verify if the cert check passed.
        if (createCreds.getConnectionDetailState().equals(TPDConnectionDetailState.CERT_VALIDATION_NEEDED)) {
            // Reached only when the detail state is already CERT_VALIDATION_NEEDED at this moment.
            // The error carries the parked certificate wrapper, which is null if nothing is parked
            // under the fingerprint, plus a message with the fingerprint after CERT=. The client
            // can then review the certificate and call storeValidatedCertificate.
            ExtendedErrorMessages msgs = new ExtendedErrorMessages();
            String certLookupKey = createCreds.getCertFingerprint();
            CertificateWrapperV1 cert = getCertWrapperForValidation(certLookupKey);
            msgs.addExtendedErrorMessage(
                    new ExtendedErrorMessage("CERT=" + cert));
            msgs.addExtendedErrorMessage(
                    new ExtendedErrorMessage("Foundation.0039", new String[]{"Certificate has not yet been verified"}));
            CertificateException e = new CertificateException(
                    TPDI18N.getLocalizedString("Error.CERT_AUTH_FAILED") + " CERT=" + certLookupKey);
            CertificateValidationException certException = new CertificateValidationException(e);
            certException.setCertificate(cert).setHttpStatusCode(400).setExtendedErrorMessages(msgs);
            throw certException;
        }

        // Verify if the CA cert chain check passed.
        if (createCreds.getConnectionDetailState().equals(TPDConnectionDetailState.CACERT_UPLOAD_NEEDED)) {
            // Same pattern for a CA chain that needs uploading, except no certificate is attached
            // to the error.
            ExtendedErrorMessages msgs = new ExtendedErrorMessages();
            msgs.addExtendedErrorMessage(
                    new ExtendedErrorMessage("Foundation.0039", new String[]{"Certificate has not yet been verified"}));
            CertificateException e = new CertificateException(
                    TPDI18N.getLocalizedString("Error.CERT_CA_AUTH_FAILED"));
            CertificateValidationException certException = new CertificateValidationException(e);
            certException.setHttpStatusCode(400).setExtendedErrorMessages(msgs);
            throw certException;
        }

        // Replaces any CONNECTION_REMOVED marker for this UID, so later disconnects and bulk
        // updates are not skipped for it.
        credRemovedMap.put(createCreds.getUID(), createCreds.getConnectionDetailState());

        // store writes to the lockbox or to the in-memory maps according to the save flag. A
        // lockbox failure is rethrown as a BaseException.
        try {
            store(createCreds);
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }

        // Re-reading by UID returns what store saved, wrapped for the web layer.
        return getTrustedCredential(createCreds.getUID());
    }

    /**
     * Returns the address to use as the credential's identity. Simulators, mimickers and loopback
     * addresses are resolved without a network probe. Any other address gets a TCP connect to the
     * credential's port within CONNECT_VALIDATE_TIMEOUT, and the socket's remote address is
     * returned. Failures become 400 errors: unknown host 0006, refused 0036, no route 0037, and
     * any other I/O error 0038.
     */
    private InetAddress validate(TPDTrustedCredentials creds) throws BaseException {
        Socket socket = null;
        try {
            String systemAddress = creds.getSystemAddress();

            if (TPDConnectorFactory.isSimulator(systemAddress)) {
                return InetAddress.getByName(systemAddress);
            }

            // Either the typed address or the stored IP is enough to mark the credential as a
            // mimicker.
            if(TPDConnectorFactory.isMimicker(systemAddress) || 
                    TPDConnectorFactory.isMimicker(creds.getIpAddress())) {
                return InetAddress.getByName(systemAddress);
            }

            // Ip address may change from the user supplied host, so save
            // original address
            InetAddress inetAddress = InetAddress.getByName(systemAddress);

            // Exclude loopback interfaces
            if (inetAddress.isLoopbackAddress()) {
                return inetAddress;
            }

            // The socket only proves that the port answers. It is closed in finally whether the
            // connect succeeds or throws.
            socket = new Socket();
            SocketAddress address = new InetSocketAddress(systemAddress, creds.getPort());
            socket.connect(address, CONNECT_VALIDATE_TIMEOUT);
            // Socket attached to this endpoint
            return socket.getInetAddress();
        } catch (UnknownHostException e) {
            String error = String.format("Unknown host %s", creds.getSystemAddress());
            logger.warn(error);
            throw new BaseException(error, 400).setExtendedErrorMessage("Foundation.0006",
                    new String[]{creds.getSystemAddress()});
        } catch (ConnectException e) {
            // ConnectException and NoRouteToHostException are subclasses of IOException. These
            // catches must stay ahead of the generic IOException catch, or they become unreachable
            // and the class no longer compiles.
            String error = String.format("Connection refused to %s:%d", creds.getSystemAddress(), creds.getPort());
            logger.warn(error);
            throw new BaseException(error, 400).setExtendedErrorMessage("Foundation.0036",
                    new String[]{creds.getSystemAddress(), String.valueOf(creds.getPort())});
        } catch (NoRouteToHostException e) {
            String error = String.format("No route to %s", creds.getSystemAddress());
            logger.warn(error);
            throw new BaseException(error, 400).setExtendedErrorMessage("Foundation.0037",
                    new String[]{creds.getSystemAddress()});
        } catch (IOException e) {
            logger.warn(creds.getIpAddress() + " : Unknown IO exception", e);
            throw new BaseException("Unknown IO error: " + e.getMessage(), 400)
                    .setExtendedErrorMessage("Foundation.0038", new String[]{e.getMessage()});
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                logger.error("Failed to close test socket", e);
            }
        }
    }

    /**
     * Moves a parked certificate into the truststore. The entry is removed first, so only one
     * caller can take it from the synchronized map. If saving throws, the entry is put back so the
     * user can retry. An unknown fingerprint gives 409 Foundation.0040, and a truststore failure
     * gives 409 Foundation.0041.
     */
    @Override
    public void storeValidatedCertificate(String certFingerprint) throws BaseException {

        // Check that there is a cert waiting for validation.
        TPDCertificate validatedCert = certsPendingValidation.remove(certFingerprint);

        if (validatedCert == null) {
            throw new BaseException("Certificate fingerprint (" + certFingerprint
                    + ") does not match any pending certificates to validate certsPending size="
                    + certsPendingValidation.size(), 409).setExtendedErrorMessage("Foundation.0040", new String[0]);
        }

        // Cert is waiting for validation, try to add it to the truststore
        TPDTrustManager trustManager = new TPDTrustManager("HP-3PAR-MC-TrustStore", "security", this);
        try {
            // The trust manager is given this object as its validator callback, the same role that
            // initializeCertificateHandler registers with the API.
            trustManager.saveCertificate(validatedCert.getX509cert(), validatedCert);
        } catch (Exception e) {
            // Re-add to list of certs waiting for review
            certsPendingValidation.put(certFingerprint, validatedCert);

            throw new BaseException(
                    "Error occurred adding validated certificate to truststore: " + e.getMessage(), 409)
                            .setExtendedErrorMessage("Foundation.0041", new String[]{e.getMessage()});
        }
    }

    /**
      * Removes certificate from truststore.
      */
    @Override
    public void removeCertificate(String certFingerprint) throws BaseException {

        // Removes by fingerprint whether or not the certificate is also parked for validation. Any
        // trust manager failure becomes 409 Foundation.0041, the same code used for save failures.
        TPDTrustManager trustManager = new TPDTrustManager("HP-3PAR-MC-TrustStore", "security", this);
        try {
            trustManager.removeCertificate(certFingerprint);
        } catch (Exception e) {
            throw new BaseException(
                    "Error occurred removing certificate from truststore: " + e.getMessage(), 409)
                            .setExtendedErrorMessage("Foundation.0041", new String[]{e.getMessage()});
        }
    }

    /**
     * Reads without removing, so the certificate stays pending after it has been shown. Returns
     * null for a null fingerprint and for one that is not parked.
     */
    @Override
    public CertificateWrapperV1 getCertificateToValidate(String certFingerprint) throws BaseException {
        // Check that there is a cert waiting for validation.
        TPDCertificate certToValidate = certsPendingValidation.get(certFingerprint);

        if ((certFingerprint != null) && (certToValidate != null)) {
            // Cert is waiting for validation.
            return new CertificateWrapperV1(certToValidate);
        } else {
            // No cert is waiting for validation with this fingerprint.
            return null;
        }
    }

    /**
     * All-or-nothing lookup: if any fingerprint is null or not parked, it returns null even when
     * others matched. An empty list also returns null, because the result list is created only on
     * the first match. Example: for ["a","b"] with only "a" pending, the result is null, not a
     * one-element list.
     */
    @Override
    public List<CertificateWrapperV1> getCertificatesToValidate(List<String> certFingerprints) throws BaseException {

        List<CertificateWrapperV1> certificateWrappers = null;
        for (String certFingerprint : certFingerprints) {
            // Check that there is a cert waiting for validation.
            TPDCertificate certToValidate = certsPendingValidation.get(certFingerprint);

            if ((certFingerprint != null) && (certToValidate != null)) {
                // Cert is waiting for validation.
                if (certificateWrappers == null) {
                    // we have at least 1 valid credential create list
                    certificateWrappers = new ArrayList<>();
                }
                certificateWrappers.add(new CertificateWrapperV1(certToValidate));
            } else {
                // If we have found a non matching must return null
                return null;
            }
        }

        return certificateWrappers;
    }

    /**
     * Checks the in-memory index by exact IP first, then every lockbox entry. For real arrays it
     * fetches the new address's certificate on port 5783 and treats a matching fingerprint as the
     * same system, even when the IPs differ. When either side lacks a certificate, it compares
     * resolved addresses instead. A lockbox error inside the loop returns false, and stored IPs
     * that cannot be resolved are skipped.
     */
    private boolean isCredentialExists(InetAddress inetAddress) throws BaseException {

        // Check IP list
        if (localCredsIp2uid.containsKey(inetAddress.getHostAddress())) {
            return true;
        }

        // Fall back on lockbox
        Collection<String> lockboxIpAddresses = null;
        try {
            lockboxIpAddresses = CredentialUtils.getIpAddressesInLockBox();
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
        TPDCertificate createCertificate = null;
        if (!TPDConnectorFactory.isSimulator(inetAddress.getHostAddress())
                && !TPDConnectorFactory.isMimicker(inetAddress.getHostAddress())) {
            createCertificate = getCertificate(inetAddress.getHostAddress(), 5783);
        }
        for (String lockboxIpAddress : lockboxIpAddresses) {

            TPDCertificate lockboxCertificate = null;
            try {
                TPDTrustedCredentials lockboxCredential = CredentialUtils
                        .getFromLockBoxByIP(lockboxIpAddress);
                if (lockboxCredential == null) {
                    continue;
                }
                // Check both host address and IP address in case one
                // of them is now empty
                String systemAddress = lockboxCredential.getSystemAddress();
                InetAddress lockboxInetAddress = InetAddress.getByName(lockboxIpAddress);

                // Only trying to get certificate for arrays, not simulators or mimickers
                // Also, we use the ipAddress instead of the system address, so get a cert
                // using the IP as well
                if (createCertificate != null && !TPDConnectorFactory.isSimulator(systemAddress)
                        && !TPDConnectorFactory.isMimicker(systemAddress)) {
                    // A lockbox entry's certificate is fetched only when the new address produced
                    // one. A new address without a certificate therefore causes no network calls
                    // for lockbox entries.
                    lockboxCertificate = getCertificate(lockboxCredential.getIpAddress(),
                            lockboxCredential.getPort());
                }

                // Check if they both have certificates
                if (createCertificate != null && lockboxCertificate != null) {
                    // Just check if the certs match
                    if (createCertificate.getFingerprint()
                            .equals(lockboxCertificate.getFingerprint())) {
                        return true;
                    }
                } else {
                    // Otherwise, just check to see if the ip addresses match
                    if (lockboxInetAddress.equals(inetAddress)) {
                        // The entry is read once more before answering. If that read returns null,
                        // this address is not reported as a match.
                        lockboxCredential = CredentialUtils.getFromLockBoxByIP(lockboxIpAddress);
                        if (lockboxCredential != null) {
                            return true;
                        }
                    }
                }
            } catch (LockBoxException ex) {
                return false;
            } catch (UnknownHostException e) {
                // ignore
            }
        }
        return false;
    }

    /**
     * Returns the first certificate of the chain the endpoint presents. It returns null when the
     * chain is null or empty or the fetch failed. Failures are logged at warn level and never
     * thrown, even though the method declares BaseException.
     */
    public TPDCertificate getCertificate(String ip, int port) throws BaseException {

        TPDCertificate[] cert = new TPDCertificate[0];

        try {
            cert = TPDCliSecurity.getCertificate(ip, port, CONNECT_VALIDATE_TIMEOUT);
        } catch (Exception e) {
            logger.warn("Failed to get certificate for " + ip + ":" + port, e);
            // ignore and return null
        }
        if (cert != null && cert.length > 0) {
            return cert[0];
        }
        return null;
    }

    /**
     * Store the TrustedCredentials in the server's LockBox, or in the local
     * cache when they are not to be saved. Before storing, the atlasModified
     * attribute is set to now.
     *
     * @param trustedCred
     *                    the object to be stored.
     * @throws LockBoxException
     *                          if there's a problem storing the object.
     */
    private void store(TPDTrustedCredentials trustedCred) throws LockBoxException {
        // When debug logging is on, a throwaway exception captures the caller's stack, so the log
        // shows who changed the state.
        if (logger.isDebugEnabled()) {
            Exception e = new Exception();
            logger.error("Changing connection state of array of " + trustedCred.getIpAddress() + " to "
                    + trustedCred.getConnectionState().toEnumString() + "/"
                    + trustedCred.getConnectionDetailState().toEnumString() + " trace = "
                    + Throwables.getStackTraceAsString(e));
        }
        trustedCred.updateLastUpdated();
        trustedCred.setAtlasModified(Calendar.getInstance());
        // A null save flag counts as not saved, so the credential goes to memory. Both maps are
        // written here, so UID and IP lookups stay in agreement.
        if (trustedCred.isSave() != null && trustedCred.isSave()) {
            CredentialUtils.saveInLockBox(trustedCred);
        } else {
            localCredsIp2uid.put(trustedCred.getIpAddress(), trustedCred.getUID());
            localUid2creds.put(trustedCred.getUID(), trustedCred);
        }
        // Every store also publishes the state by array UID: true for CONNECTED, otherwise false
        // with the detail state.
        updateConnectArrayState(trustedCred.getArrayUID(), trustedCred.getConnectionState(),
                trustedCred.getConnectionDetailState());
    }

    /**
     * Allows at most one connect per UID at a time: if the connecting cache already holds true for
     * the UID, the call returns silently. The marker is set before the thread object exists. If
     * ConnectionThread.connect returns false or throws, the finally block here clears the marker;
     * on success the worker thread clears it when it finishes.
     */
    private void connect(TPDTrustedCredentials createCreds, SessionLogic sessionLogic, String reason)
            throws BaseException {

        boolean connecting = false;

        synchronized (arraysThatAreConnecting) {
            if (Boolean.TRUE.equals(arraysThatAreConnecting.getIfPresent(createCreds.getUID()))) {
                return;
            }
            arraysThatAreConnecting.put(createCreds.getUID(), true);
            connecting = false;
        }

        try {
            ConnectionThread thread = new ConnectionThread();
            connecting = thread.connect(createCreds, sessionLogic, reason);
        } finally {
            if (!connecting) {
                synchronized (arraysThatAreConnecting) {
                    arraysThatAreConnecting.put(createCreds.getUID(), false);
                }
            }
        }
    }

    /**
     * Two-phase connect. connect runs on the caller's thread to refresh the lockbox copy, mark the
     * credential CONNECTING and enforce the connection limit. It then starts a thread whose run
     * performs the API connect and records the outcome. Each instance serves one connection,
     * because a Thread can only be started once.
     */
    private class ConnectionThread implements Runnable {

        /**
         * The thread is created along with the object, so connect can rename it with the IP before
         * starting it.
         */
        private Thread thread = new Thread(this, "ConnectionThread");
        private TPDTrustedCredentials createCreds;
        private SessionLogic sessionLogic;
        private String reason;

        ConnectionThread() {
        }

        boolean connect(TPDTrustedCredentials createCreds, SessionLogic sessionLogic, String reason)
                throws BaseException {
            createCreds.setAtlasModified(Calendar.getInstance());

            // A saved credential is removed and re-saved after updateIpAddress, so the lockbox
            // entry picks up the current IP. Unsaved credentials are left alone.
            try {
                if (CredentialUtils.getFromLockBox(createCreds.getUID()) != null) {
                    CredentialUtils.removeFromLockBox(createCreds.getUID());
                    createCreds.updateIpAddress();
                    CredentialUtils.saveInLockBox(createCreds);
                }
            } catch (LockBoxException e) {
                throw new BaseException(e);
            }

            this.createCreds = createCreds;
            this.sessionLogic = sessionLogic;
            this.reason = reason;

            thread.setName("SSMC ConnectionThread : " + createCreds.getIpAddress());

            // CONNECTING is set before the limit check, so a refused attempt appears briefly as in
            // progress before it becomes MAX_ARRAYS_CONNECTED.
            updateState(TPDConnectionState.CONNECTING, TPDConnectionDetailState.CONNECT_IN_PROGRESS);

            // The default limit of -1 disables the check. Otherwise another credential counts if
            // its connect flag is set and its state string is CONNECTION_CONNECTED or
            // CONNECTION_CONNECTING. Example: with a limit of 2 and two others connected, 2 >= 2,
            // so this credential is stored NOT_CONNECTED with MAX_ARRAYS_CONNECTED and false is
            // returned without starting the thread.
            int maxConnections = ServerConfig.getValueAsInteger("connections.maxNumber", -1);
            if (maxConnections != -1) {
                synchronized (connectionCountLock) {
                    List<TrustedCredentialsGetV1> creds = getTrustedCredentials();
                    if (creds != null) {
                        int currConnections = 0;
                        for (TrustedCredentialsGetV1 c : creds) {
                            if (!c.getApiObject().equals(createCreds) && c.isConnect() &&
                                    (c.getConnectionState().equals("CONNECTION_CONNECTED") ||
                                            c.getConnectionState().equals("CONNECTION_CONNECTING"))) {
                                currConnections++;
                            }
                        }

                        if (currConnections >= maxConnections) {
                            updateState(TPDConnectionState.NOT_CONNECTED,
                                    TPDConnectionDetailState.MAX_ARRAYS_CONNECTED);
                            return false;
                        }
                    }
                }
            }

            // Returning true tells connect that the worker thread is now responsible for clearing
            // the connecting marker.
            thread.start();
            return true;
        }

        /**
         * Connects through the API adapter with the CLEAR authentication method and the SUPER,
         * EDIT and BROWSE roles. It then records the array UID, notifies sessions and stores the
         * resulting state. Failures are mapped to a detail state, and every exit path clears the
         * connecting marker in finally.
         */
        public void run() {
            TPDStorageArray array = null;
            try {
                thread.setName("SSMC ConnectionThread:" + createCreds.getIpAddress());
                String appVersion = TPDApi.getInstance().getVersion().toString();
                TPDTclOperationsDefsXMLReader.getInstance();
                String appName = TPDI18N.getApiString("app.name");

                TPDConnectResponse response = TPDApiAdapter.getInstance().connect(createCreds, appName, appVersion,
                        TPDAuthenticationMethod.CLEAR, 0L, new TPDStaticRole[]{
                                TPDStaticRole.SUPER, TPDStaticRole.EDIT, TPDStaticRole.BROWSE
                });

                // The array UID is known only after a successful connect. updateState relies on it
                // when selecting the array in sessions and when store publishes the connection
                // state.
                if (response.getConnectionState() == TPDConnectionState.CONNECTED) {
                    // Set the array uid in the object if we are connected as its needed for any other
                    // operations we may want to do
                    createCreds.setArrayUID(response.getArrayUID());
                }

                createCreds.updateLastConnect();
                String systemWWN = null;
                // Mimickers supply their UID directly. Real arrays go through DNS and the quick
                // index, and a null result skips the session notification.
                if (TPDConnectorFactory.isMimicker(createCreds.getIpAddress())) {
                    systemWWN = TPDConnectorFactory.getMimicker(createCreds.getIpAddress()).getArrayUID();
                } else {
                    systemWWN = getSystemWWN(createCreds.getSystemAddress());
                }
                if (systemWWN != null) {
                    try {
                        sessionLogic.trustedCredentialConnected(systemWWN);
                    } catch (BaseException ex) {
                        logger.error("Failed to update sessions with new credentials", ex);
                    }
                }

                updateState(response.getConnectionState(), response.getConnectionDetailState());

            } catch (AlreadyConnectedException e) {
                logger.warn(5, createCreds.getIpAddress()
                        + ": Attempted to connect array that was already connected", e);
                updateState(TPDConnectionState.NOT_CONNECTED, TPDConnectionDetailState.UNABLE_CONNECT);
            } catch (TPDException e) {
                // Connection errors are classified by message text, tested in this order: invalid
                // user, socket failure, certificate rejection, CA rejection, and anything else as
                // UNABLE_CONNECT. Before that, the offline array instance is loaded from the
                // lockbox into the data store.
                BaseException newException = new BaseException(e);
                pullOfflineArrayInstance(createCreds.getArrayUID());

                if (e.getMessage() != null) {
                    if (e.getMessage().contains("Invalid user")) {
                        updateState(TPDConnectionState.NOT_CONNECTED,
                                TPDConnectionDetailState.INVALID_CREDENTIALS);
                    } else if (e.getMessage().contains("Failed to create secure connection")
                            || e.getMessage().contains(TPDI18N.getLocalizedString("Error.CLI_SOCKET_CONN"))) {
                        updateState(TPDConnectionState.NOT_CONNECTED, TPDConnectionDetailState.UNABLE_CONNECT);
                    } else if (e.getMessage().contains(TPDI18N.getLocalizedString("Error.CERT_AUTH_FAILED"))) {
                        // Get the cert ID out of the message
                        int idx = e.getMessage().indexOf("CERT=");
                        // The fingerprint is everything from five characters past the start of
                        // "CERT=". A message ending "... CERT=AB12" yields "AB12", which create
                        // later uses to find the parked certificate.
                        if (idx != -1) {
                            String certLookupKey = e.getMessage().substring(idx + 5);
                            createCreds.setCertFingerprint(certLookupKey);
                            updateState(TPDConnectionState.NOT_CONNECTED,
                                    TPDConnectionDetailState.CERT_VALIDATION_NEEDED);
                        } else {
                            updateState(TPDConnectionState.NOT_CONNECTED,
                                    TPDConnectionDetailState.CERT_VALIDATION_NEEDED);
                            // Without a fingerprint the error is only logged. Nothing is rethrown
                            // from the worker thread in this case.
                            newException.setHttpStatusCode(400)
                                    .setExtendedErrorMessage(e.getMessage(), new String[0]);
                            logger.error("Failed to update sessions with new credentials", newException);
                        }
                    } else if (e.getMessage().contains(TPDI18N.getLocalizedString("Error.CERT_CA_AUTH_FAILED"))) {
                        // Get the cert ID out of the message
                        int idx = e.getMessage().indexOf("CERT=");
                        // A CA rejection that carries a fingerprint is treated as one certificate
                        // needing review. A CA rejection without a fingerprint asks for a CA
                        // certificate upload instead.
                        if (idx != -1) {
                            String certLookupKey = e.getMessage().substring(idx + 5);
                            createCreds.setCertFingerprint(certLookupKey);
                            updateState(TPDConnectionState.NOT_CONNECTED,
                                    TPDConnectionDetailState.CERT_VALIDATION_NEEDED);
                        } else {
                            updateState(TPDConnectionState.NOT_CONNECTED,
                                    TPDConnectionDetailState.CACERT_UPLOAD_NEEDED);
                            newException.setHttpStatusCode(400)
                                    .setExtendedErrorMessage(e.getMessage(), new String[0]);
                            logger.error("Failed to update sessions with new credentials", newException);
                        }
                    } else {
                        logger.error(5,
                                createCreds.getIpAddress() + ": Unexpected exception connecting to system", e);
                        updateState(TPDConnectionState.NOT_CONNECTED, TPDConnectionDetailState.UNABLE_CONNECT);
                    }
                } else {
                    logger.error(5, createCreds.getIpAddress() + ": Unexpected exception connecting to system",
                            e);
                    updateState(TPDConnectionState.NOT_CONNECTED, TPDConnectionDetailState.UNABLE_CONNECT);
                }
            } catch (BaseException ex) {
                logger.error("Failed to update sessions with new credentials", ex);
            } catch (Exception ex) {
                logger.error("Exception occurred connecting to array", ex);
                boolean attemptShutdown = true;
                if (array != null && !array.getConnectionState().equals(TPDConnectionState.CONNECTED)) {
                    attemptShutdown = false;
                }
                updateState(TPDConnectionState.NOT_CONNECTED, TPDConnectionDetailState.UNABLE_CONNECT);
                if (attemptShutdown) {
                    try {
                        disconnect(createCreds, false, TPDConnectionDetailState.USER_DISCONNECTED, true,
                                ex.getMessage());
                    } catch (Exception disconnectEx) {
                        logger.error(
                                "Failed to disconnect possibly connected array after connection failure", ex);
                    }
                }
                throw ex;
            } finally {
                // Runs on every exit, including the rethrow, so the UID can be connected again
                // without waiting for the two-minute expiry.
                synchronized (arraysThatAreConnecting) {
                    arraysThatAreConnecting.put(createCreds.getUID(), false);
                }
            }
        }

        /**
         * Stores the new state and logs it, logging rather than throwing lockbox failures. On a
         * move into CONNECTED it asks every session to select the array. Reaching CONNECTED with
         * CONNECTION_ESTABLISHED also clears the IP's shutdown marker, so the listener can act on
         * a later shutdown.
         */
        private void updateState(TPDConnectionState newState, TPDConnectionDetailState detail) {
            TPDConnectionState oldState = createCreds.setConnectionState(newState);
            if (detail != null) {
                createCreds.setConnectionDetailState(detail);
            }
            createCreds.setAtlasModified(Calendar.getInstance());
            try {
                store(createCreds);
                logger.infof("Setting credentials for %s (%s) to %s / %s", createCreds.getHostName(),
                        createCreds.getIpAddress(), newState.toString(), detail.toString());
            } catch (LockBoxException e) {
                logger.error("Failed to save trusted credentials", e);
            }

            // setConnectionState returns the previous state. That lets this fire only on the move
            // into CONNECTED, not on every later store of a connected credential.
            if ((oldState == null || !oldState.equals(TPDConnectionState.CONNECTED))
                    && newState.equals(TPDConnectionState.CONNECTED)) {
                // We are now connected and weren't previously. Call
                // select array asynchronously on existing web sessions
                sessionLogic.selectArrayInAllSessionContexts(createCreds.getArrayUID(), createCreds.getIpAddress());
            }

            if (newState.equals(TPDConnectionState.CONNECTED)
                    && detail.equals(TPDConnectionDetailState.CONNECTION_ESTABLISHED)) {
                synchronized (arraysThatAreShuttingDownConnection) {
                    arraysThatAreShuttingDownConnection.put(createCreds.getIpAddress(), false);
                }
            }
        }
    }

    /**
     * Publishes connected or not connected by array UID, and includes the detail state as the
     * reason when not connected.
     */
    private void updateConnectArrayState(String arrayUID, TPDConnectionState connectionState,
            TPDConnectionDetailState detail) {
        if (TPDConnectionState.CONNECTED.equals(connectionState)) {
            ConnectionStateArrays.updateConnectState(arrayUID, true);
        } else {
            ConnectionStateArrays.updateConnectState(arrayUID, false, detail);
        }
    }

    /**
     * Attempt to load specific system instance from lockbox to avoid
     * issues with reading system instance from datastore. Usually indicative of
     * a partial login.
     *
     * @param systemWWN
     */
    private void pullOfflineArrayInstance(String systemWWN) {
        if (systemWWN != null) {
            TPDStorageArray cacheArray = (TPDStorageArray) TPDDataStore.getInstance().get(systemWWN);

            // Only a data-store miss triggers the lockbox read. A found array goes into both the
            // data store and the quick index, so later lookups by UID see it. A missing UID or a
            // missing lockbox entry is only logged.
            if (cacheArray == null) {
                LockBox<TPDStorageArray> box = LockBoxFactory.getInstance("lockbox");

                try {
                    TPDStorageArray array = box.get(systemWWN);
                    if (array != null) {
                        TPDDataStore.getInstance().put(array);
                        TPDArrayQuickIndexes.getInstance().updateIndexedData(array);
                    } else {
                        logger.debug("Missing array " + systemWWN + " from lockbox");
                    }
                } catch (LockBoxException e) {
                    logger.error("Failed to retrieve array from lockbox" + systemWWN + " Error: "
                            + e.getMessage());
                    logger.debug("Exception details", e);
                }

            } else {
                logger.debug("Found cached array " + cacheArray);
            }
        } else {
            logger.warn("Skipped pulling of offline system from lockbox missing arrayUID");
        }
    }

    /**
     * Same two-phase pattern as ConnectionThread, for OIU credentials. It has no per-UID
     * connecting marker and no connection limit, and its own store always writes to the OIU
     * lockbox. After a successful connect it starts a cache refresh thread.
     */
    private class OIUConnectionThread implements Runnable {

        private Thread thread = new Thread(this, "OIUConnectionThread");

        private OIUTrustedCredentials createCreds;

        OIUConnectionThread() {
        }

        boolean connect(OIUTrustedCredentials createCreds) throws BaseException {

            createCreds.setAtlasModified(Calendar.getInstance());

            // As in ConnectionThread, a saved entry is re-saved after updateIpAddress. Here,
            // errors from OIUCredentialUtils are not caught and go to the caller.
            if (OIUCredentialUtils.getFromLockBox(createCreds.getUID()) != null) {
                OIUCredentialUtils.removeFromLockBox(createCreds.getUID());
                createCreds.updateIpAddress();
                OIUCredentialUtils.saveInLockBox(createCreds);
            }

            this.createCreds = createCreds;

            thread.setName("SSMC OIU ConnectionThread : " + createCreds.getIpAddress());

            updateState(TPDConnectionState.CONNECTING, TPDConnectionDetailState.CONNECT_IN_PROGRESS);

            thread.start();
            return true;
        }

        public void run() {
            TPDStorageArray array = null;
            try {
                thread.setName("SSMC OIU ConnectionThread:" + createCreds.getIpAddress());
                TPDApi.getInstance().getVersion().toString();
                TPDI18N.getApiString("app.name");

                // The OIU manager performs the connection. CACHE_REFRESH_NEEDED is set first, but
                // the response's detail state replaces it unless that detail is null.
                TPDConnectResponse response = tpdOiuManager.connectToExternalSource(createCreds);

                createCreds.updateLastConnect();
                createCreds.setConnectionDetailState(TPDConnectionDetailState.CACHE_REFRESH_NEEDED);
                updateState(response.getConnectionState(), response.getConnectionDetailState());

            } catch (OIUException e) {
                BaseException newException = new BaseException(e);

                if (e.getMessage() != null) {
                    if (e.getMessage().contains("Invalid user")) {
                        updateState(TPDConnectionState.NOT_CONNECTED,
                                TPDConnectionDetailState.INVALID_CREDENTIALS);
                    } else if (e.getMessage().contains("Failed to create secure connection")
                            || e.getMessage().contains(TPDI18N.getLocalizedString("Error.CLI_SOCKET_CONN"))) {
                        updateState(TPDConnectionState.NOT_CONNECTED, TPDConnectionDetailState.UNABLE_CONNECT);
                    } else if (e.getMessage().contains(TPDI18N.getLocalizedString("Error.CERT_AUTH_FAILED"))) {
                        // Get the cert ID out of the message
                        int idx = e.getMessage().indexOf("CERT=");
                        if (idx != -1) {
                            String certLookupKey = e.getMessage().substring(idx + 5);
                            createCreds.setCertFingerprint(certLookupKey);
                            updateState(TPDConnectionState.NOT_CONNECTED,
                                    TPDConnectionDetailState.CERT_VALIDATION_NEEDED);
                        } else {
                            updateState(TPDConnectionState.NOT_CONNECTED,
                                    TPDConnectionDetailState.CERT_VALIDATION_NEEDED);
                            newException.setHttpStatusCode(400)
                                    .setExtendedErrorMessage(e.getMessage(), new String[0]);
                            logger.error("Failed to update sessions with new credentials", newException);
                        }
                    } else if (e.getMessage().contains(TPDI18N.getLocalizedString("Error.CERT_CA_AUTH_FAILED"))) {
                        // Get the cert ID out of the message
                        int idx = e.getMessage().indexOf("CERT=");
                        if (idx != -1) {
                            String certLookupKey = e.getMessage().substring(idx + 5);
                            createCreds.setCertFingerprint(certLookupKey);
                            updateState(TPDConnectionState.NOT_CONNECTED,
                                    TPDConnectionDetailState.CERT_VALIDATION_NEEDED);
                        } else {
                            updateState(TPDConnectionState.NOT_CONNECTED,
                                    TPDConnectionDetailState.CACERT_UPLOAD_NEEDED);
                            newException.setHttpStatusCode(400)
                                    .setExtendedErrorMessage(e.getMessage(), new String[0]);
                            logger.error("Failed to update sessions with new credentials", newException);
                        }
                    } else {
                        logger.error(5,
                                createCreds.getIpAddress() + ": Unexpected exception connecting to system", e);
                        updateState(TPDConnectionState.NOT_CONNECTED, TPDConnectionDetailState.UNABLE_CONNECT);
                    }
                } else {
                    logger.error(5, createCreds.getIpAddress() + ": Unexpected exception connecting to system",
                            e);
                    updateState(TPDConnectionState.NOT_CONNECTED, TPDConnectionDetailState.UNABLE_CONNECT);
                }
            } catch (Exception ex) {
                logger.error("Exception occurred connecting to array", ex);
                boolean attemptShutdown = true;
                if (array != null && !array.getConnectionState().equals(TPDConnectionState.CONNECTED)) {
                    attemptShutdown = false;
                }
                updateState(TPDConnectionState.NOT_CONNECTED, TPDConnectionDetailState.UNABLE_CONNECT);
                if (attemptShutdown) {
                    try {
                        store(createCreds);
                    } catch (Exception disconnectEx) {
                        logger.error("Failed to disconnect possibly connected array after connection failure",
                                ex);
                    }
                }
                throw ex;
            }

            // Reached when the try completed or an OIUException was handled. A CONNECTED
            // credential then has its cache refreshed on a separate thread.
            if (createCreds.getConnectionState().equals(TPDConnectionState.CONNECTED)) {
                new RefreshOIUCacheThread(createCreds).start();
            }
        }

        /**
         * Unlike ConnectionThread.updateState, it does no session selection and clears no shutdown
         * marker. It stamps the time, stores, and logs lockbox or BaseException failures.
         */
        private void updateState(TPDConnectionState newState, TPDConnectionDetailState detail) {
            createCreds.setConnectionState(newState);
            if (detail != null) {
                createCreds.setConnectionDetailState(detail);
            }
            createCreds.setAtlasModified(Calendar.getInstance());
            try {
                store(createCreds);
            } catch (LockBoxException | BaseException e) {
                logger.error("Failed to save trusted credentials", e);
            }
        }

        /**
         * Always saves to the OIU lockbox, whatever the save flag, and does not publish anything
         * to ConnectionStateArrays.
         */
        private void store(OIUTrustedCredentials trustedCred) throws LockBoxException, BaseException {
            if (logger.isDebugEnabled()) {
                Exception e = new Exception();
                logger.error("Changing connection state of array of " + trustedCred.getIpAddress() + " to "
                        + trustedCred.getConnectionState().toEnumString() + "/"
                        + trustedCred.getConnectionDetailState().toEnumString() + " trace = "
                        + Throwables.getStackTraceAsString(e));
            }
            trustedCred.updateLastUpdated();
            trustedCred.setAtlasModified(Calendar.getInstance());
            OIUCredentialUtils.saveInLockBox(trustedCred);
        }
    }

    /**
     * Applies one credential update in a fixed order: credential change, then save-flag move, then
     * connect or disconnect, storing after each step. An audit entry exists only when a
     * certificate fingerprint was sent. It starts as FAILURE, becomes SUCCESS only if the method
     * reaches the end, and is logged in finally. An unknown UID gives 404 Foundation.0010.
     */
    @Override
    public TrustedCredentialsGetV1 update(URI baseUri, String sessionToken, String username, String trustedCredUID,
            JsonActionParameters<TrustedCredentialsSetV1> parameters, SessionLogic sessionLogic,
            boolean waitForDisconnect, boolean removeFromCache, String reason)
            throws BaseException {

        AuditEntry entry = null;
        try {
            TrustedCredentialsSetWrapperV1 wrapper = parameters.convert(TrustedCredentialsSetWrapperV1.class);

            entry = createUpdateAuditEntry(sessionToken, username, wrapper);

            // An absent or unrecognised final detail state defaults to USER_DISCONNECTED for any
            // disconnect below.
            TPDConnectionDetailState finalDetailState = WrapperUtil
                    .getConnectionDetailState(wrapper.getFinalDetailState());
            if (finalDetailState == null) {
                finalDetailState = TPDConnectionDetailState.USER_DISCONNECTED;
            }

            TPDTrustedCredentials updateCreds = wrapper.getApiObject();
            TPDTrustedCredentials currentCreds = getTrustedCredentialTPD(trustedCredUID);
            if (currentCreds == null) {
                throw new BaseException("trusted credentials apiObject not found", 404)
                        .setExtendedErrorMessage("Foundation.0010", new String[0]);
            }
            if (entry != null) {
                entry.setObjectName(currentCreds.getHostName());
            }
            String newUserName = updateCreds.getUserName();
            String newPassword = updateCreds.getPassword();

            // User name and password can change only while the credential is neither CONNECTED nor
            // CONNECTING; otherwise 400 Foundation.0017. A null field leaves the stored value
            // unchanged.
            if (newUserName != null || newPassword != null) {
                if (currentCreds.getConnectionState() == TPDConnectionState.CONNECTED
                        || currentCreds.getConnectionState() == TPDConnectionState.CONNECTING) {
                    throw new BaseException("Must not be connected to change credentials", 400)
                            .setExtendedErrorMessage("Foundation.0017", new String[0]);
                }

                if (newUserName != null) {
                    currentCreds.setUserName(newUserName);
                }
                if (newPassword != null) {
                    currentCreds.setPassword(newPassword);
                }
                store(currentCreds);
            }

            // Save changed.
            if (updateCreds.isSave() != null && (currentCreds.isSave() == null
                    || updateCreds.isSave() != currentCreds.isSave())) {
                // Moves the credential between stores. Turning save on drops it from both
                // in-memory maps, turning it off deletes the lockbox entry, and the following
                // store writes it to its new place. Example: stored save false, requested true, so
                // it is removed from memory, save is set to true, and store writes it to the
                // lockbox.
                if (updateCreds.isSave()) {
                    // Should remove from local cache indexes
                    TPDTrustedCredentials removed = localUid2creds.remove(trustedCredUID);
                    localCredsIp2uid.remove(removed.getIpAddress());
                } else {
                    CredentialUtils.removeFromLockBox(trustedCredUID);
                }
                currentCreds.setSave(updateCreds.isSave());
                store(currentCreds);
            }

            // Connect or disconnect when the requested connect flag or the
            // current connection state calls for it
            if (updateCreds.isConnect() != null && (currentCreds.isConnect() == null ||
                    updateCreds.isConnect() != currentCreds.isConnect() ||
                    (updateCreds.isConnect() && wrapper.getCertValidated()) ||
                    (updateCreds.isConnect() && currentCreds.getConnectionState().equals(
                            TPDConnectionState.NOT_CONNECTED)) ||
                    (!updateCreds.isConnect()
                            && currentCreds.getConnectionState().equals(TPDConnectionState.NOT_CONNECTED)
                            && currentCreds.getConnectionDetailState()
                                    .equals(TPDConnectionDetailState.LOST_CONNECTION))
                    ||
                    (!updateCreds.isConnect()
                            && currentCreds.getConnectionState().equals(TPDConnectionState.CONNECTED)))) {
                // Uses the same rules as isConnectionChangeNeeded. It acts when the flag changes;
                // when connecting is requested and either a certificate was just validated or the
                // state is NOT_CONNECTED; or when disconnecting is requested while CONNECTED, or
                // while NOT_CONNECTED with LOST_CONNECTION. Example: flag already true and state
                // NOT_CONNECTED, so the connect is retried.
                if (updateCreds.isConnect()) {
                    connect(currentCreds, sessionLogic, reason);
                } else {
                    disconnect(currentCreds, waitForDisconnect, finalDetailState, removeFromCache, reason);
                }

                // If we are connecting without verifying the password
                // do not set the connect flag until it succeeds.
                if (wrapper.isUpdateConnect()) {
                    // isUpdateConnect decides whether the requested connect flag is persisted.
                    // When it is false, the stored flag keeps its old value even though the
                    // connect or disconnect still runs.
                    currentCreds.setConnect(updateCreds.isConnect());
                }
                store(currentCreds);
            }

            if (entry != null) {
                entry.setResult("SUCCESS");
            }
            return new TrustedCredentialsGetWrapperV1(currentCreds);
        } catch (LockBoxException e) {
            if (entry != null) {
                entry.setResult("FAILURE");
            }
            throw new BaseException(e);
        } finally {
            if (entry != null) {
                AuditLogger.log(baseUri, entry);
            }
        }

    }

    /**
     * Only certificate-acceptance updates are audited. The entry starts with result FAILURE and no
     * object name, and update fills both in later. Otherwise null is returned, and update skips
     * every audit step.
     */
    private AuditEntry createUpdateAuditEntry(String sessionToken, String username,
            TrustedCredentialsSetWrapperV1 wrapper) {

        // If they sent a cert fingerprint we will log that as "cert accept"
        if (wrapper.getCertFingerprint() != null) {
            return new AuditEntry(null, username, sessionToken, "UPDATE", "TrustedCredential", null,
                    "FAILURE", "INFO", "Trusted Credential Accept Certificate");
        }

        return null;
    }

    /**
     * Returns without action when the array UID is empty, when the API has no such array and the
     * credential is already NOT_CONNECTED, or when the UID is marked CONNECTION_REMOVED. Otherwise
     * it starts a DisconnectThread and joins it if asked to wait. An interrupt while waiting
     * restores the interrupt flag and returns early.
     */
    private void disconnect(TPDTrustedCredentials trustedCreds, boolean waitForDisconnect,
            TPDConnectionDetailState finalDetailState, boolean removeFromCache, String reason) {

        if (StringUtils.isEmpty(trustedCreds.getArrayUID())) {
            logger.debug(
                    trustedCreds.getIpAddress() + ": was asked to disconnect a connection with an invalid arrayUID");
            return;
        }

        TPDStorageArray array = null;
        try {
            // A lookup failure is ignored and leaves array null, so the credential's own state
            // makes the decision below.
            array = TPDApi.getStorageArrayByUID(trustedCreds.getArrayUID());
        } catch (TPDException e) {
        }

        if (array == null && trustedCreds.getConnectionState().equals(TPDConnectionState.NOT_CONNECTED)) {
            logger.debug(trustedCreds.getIpAddress()
                    + " : was asked to disconnect a connection that isn't currently connected");
            return;
        }

        if (!TPDConnectionDetailState.CONNECTION_REMOVED.equals(credRemovedMap.get(trustedCreds.getUID()))) {
            DisconnectThread thread = new DisconnectThread(trustedCreds, waitForDisconnect, finalDetailState,
                    removeFromCache, reason);
            thread.start();
            if (waitForDisconnect) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Does the slow part of a disconnect: removes the array from sessions, waits 4 seconds,
     * disconnects through the API adapter, then stores NOT_CONNECTED with the requested final
     * detail state. With removeFromCache false, both session steps are skipped. A BaseException
     * from session logic is logged, and the store runs only if the adapter disconnect returned
     * normally.
     */
    private class DisconnectThread extends Thread {
        private final TPDTrustedCredentials trustedCreds;

        private final boolean waitForDisconnect;

        private final TPDConnectionDetailState finalDetailState;

        private final boolean removeFromCache;

        private final String reason;

        public DisconnectThread(TPDTrustedCredentials trustedCreds, boolean waitForDisconnect,
                TPDConnectionDetailState finalDetailState, boolean removeFromCache, String reason) {
            this.trustedCreds = trustedCreds;
            this.waitForDisconnect = waitForDisconnect;
            this.finalDetailState = finalDetailState;
            this.removeFromCache = removeFromCache;
            this.reason = reason;
            this.setName("SSMC DisconnectThread : " + trustedCreds.getIpAddress());
        }

        @Override
        public void run() {
            try {
                // Session work here uses a new DeviceSessionLogicV1 instance, not one supplied by
                // the caller.
                SessionLogic sessionLogic = new DeviceSessionLogicV1();

                // remove the array from all sessions so external sessions stop immediately
                if (removeFromCache) {
                    sessionLogic.removeArrayFromSessionContexts(trustedCreds.getArrayUID(), trustedCreds.getIpAddress(),
                            false, reason);
                }

                // Give external sessions a few seconds to shut down before terminating the connection
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }

                TPDApiAdapter.getInstance().disconnect(trustedCreds.getIpAddress(), waitForDisconnect,
                        removeFromCache, reason);
                try {
                    trustedCreds.setAtlasModified(Calendar.getInstance());
                    trustedCreds.updateLastDisconnect();
                    // Make sure the connection state gets set
                    trustedCreds.setConnectionState(TPDConnectionState.NOT_CONNECTED);
                    trustedCreds.setConnectionDetailState(finalDetailState);
                    trustedCreds.setAtlasModified(Calendar.getInstance());

                    // store also republishes the not-connected state to ConnectionStateArrays and,
                    // for unsaved credentials, rewrites the in-memory maps.
                    store(trustedCreds);
                } catch (LockBoxException lbex) {
                    logger.error("Failed to save connection while disconnecting", lbex);
                }

                String systemWWN = trustedCreds.getArrayUID();
                if (removeFromCache) {
                    sessionLogic.trustedCredentialDisconnected(systemWWN, trustedCreds.getIpAddress(), removeFromCache,
                            reason);
                }

            } catch (BaseException ex) {
                logger.error("Failed to disconnect array " + trustedCreds.getIpAddress(), ex);
            }
        }
    }

    /**
     * Returns only arrays with a non-empty federation UID, each wrapped for the view layer.
     */
    @Override
    public List<FedSystemViewV1> getFederatedSystems() throws BaseException {
        List<FedSystemViewV1> wrappers = new ArrayList<>();
        FedSystemViewWrapperV1 wrapper;

        TPDApi api = TPDApi.getInstance();
        IList<TPDStorageArray> allArrays = api.getArrayManager().getAllArrays();

        for (TPDStorageArray array : allArrays) {
            String uid = array.getFederationUID();
            if ((uid != null) && (!uid.isEmpty())) {
                wrapper = new FedSystemViewWrapperV1(array);
                wrappers.add(wrapper);
            }
        }
        return wrappers;
    }

    /**
     * Returns every credential, from memory and from the lockbox, sorted by host name.
     * initialLoadComplete is false when a credential has no IP or no managed array has that IP.
     * Otherwise it is the API's initial global load status for that array.
     */
    @Override
    public List<TrustedCredentialsGetV1> getTrustedCredentials() throws BaseException {
        List<TPDTrustedCredentials> allTrustedCreds;
        try {
            allTrustedCreds = getTrustedCredentialsTPD();
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }

        List<TrustedCredentialsGetV1> wrappers = new ArrayList<>();

        TPDApi api = TPDApi.getInstance();
        // Arrays are indexed by IP once, so each credential lookup is a single map read. If two
        // arrays share an IP, the later one replaces the earlier.
        HashMap<String, TPDStorageArray> index = new HashMap<>();
        IList<TPDStorageArray> allArrays = api.getArrayManager().getAllArrays();

        for (TPDStorageArray array : allArrays) {
            index.put(array.getIpAddress(), array);
        }

        for (TPDTrustedCredentials trustedCred : allTrustedCreds) {
            TrustedCredentialsGetWrapperV1 wrapper = new TrustedCredentialsGetWrapperV1(trustedCred);
            // The index is keyed by array IP.
            String ipAddress = trustedCred.getIpAddress();

            if (ipAddress == null) {
                // IP address isn't set so we can't look up the array
                wrapper.setInitialLoadComplete(false);
            } else {
                TPDStorageArray tpdStorageArray = index.get(ipAddress);
                if (tpdStorageArray == null) {
                    // Arrays not in the data store aren't loaded
                    wrapper.setInitialLoadComplete(false);
                } else {
                    boolean complete = api.isInitialGlobalLoadComplete(tpdStorageArray);
                    wrapper.setInitialLoadComplete(complete);
                }
            }
            wrappers.add(wrapper);
        }

        Collections.sort(wrappers, Comparator.comparing(TrustedCredentialsGetV1::getHostName));

        return wrappers;
    }

    /**
     * Uses the same lookup order as getTrustedCredentialTPD, memory first and then lockbox, but
     * turns a miss into 404 Foundation.0010.
     */
    @Override
    public TrustedCredentialsGetV1 getTrustedCredential(String trustedCredUID) throws BaseException {

        TPDTrustedCredentials trustedCred = null;
        try {

            trustedCred = getTrustedCredentialTPD(trustedCredUID);

        } catch (LockBoxException e) {
            throw new BaseException(e);
        }

        if (trustedCred == null) {
            throw new BaseException("trusted credentials apiObject not found", 404)
                    .setExtendedErrorMessage("Foundation.0010", new String[0]);
        }

        return new TrustedCredentialsGetWrapperV1(trustedCred);
    }

    /**
     * Removing an unknown UID does nothing. If the connect flag is set or the array is in the data
     * store, the connection is first torn down with a waiting disconnect. The credential is
     * therefore deleted only after the DisconnectThread finishes.
     */
    @Override
    public void remove(String trustedCredUID) throws BaseException {
        try {

            TPDTrustedCredentials trustedCreds = getTrustedCredentialTPD(trustedCredUID);

            if (trustedCreds == null) {
                return;
            }

            TPDStorageArray array = null;
            if (trustedCreds.getArrayUID() != null) {
                IList<TPDStorageArray> list = TPDDataStore.getInstance().get(TPDStorageArray.class,
                        trustedCreds.getArrayUID());
                if (!list.isEmpty()) {
                    array = list.getFirst();
                }
            }

            if (trustedCreds.isConnect() || array != null) {
                disconnect(trustedCreds, true, TPDConnectionDetailState.USER_DISCONNECTED, true,
                        "Removed by user request");
            }

            // The credential is deleted from whichever store holds it. Both in-memory maps are
            // cleared together so they stay in agreement.
            if (localUid2creds.containsKey(trustedCredUID)) {
                localUid2creds.remove(trustedCredUID);
                localCredsIp2uid.remove(trustedCreds.getIpAddress());
            } else {
                CredentialUtils.removeFromLockBox(trustedCredUID);
            }
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    /**
     * Applies remove's teardown to every credential, waiting for each disconnect in turn. A
     * lockbox failure ends the loop and leaves the remaining credentials untouched.
     */
    @Override
    public void disconnectAndRemove() throws BaseException {
        try {
            List<TPDTrustedCredentials> allTrustedCreds = getTrustedCredentialsTPD();

            if (allTrustedCreds == null) {
                return;
            }

            for (TPDTrustedCredentials trustedCreds : allTrustedCreds) {
                String trustedCredUID = trustedCreds.getUID();
                String ipAddress = trustedCreds.getIpAddress();
                disconnect(trustedCreds, true, TPDConnectionDetailState.USER_DISCONNECTED, true,
                        "Removed by user request");

                if (localUid2creds.containsKey(trustedCredUID)) {
                    localUid2creds.remove(trustedCredUID);
                    localCredsIp2uid.remove(ipAddress);
                } else {
                    CredentialUtils.removeFromLockBox(trustedCredUID);
                }
            }
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    /**
     * Resets each credential to NOT_CONNECTED with NO_CONNECTION_ATTEMPT and writes it to the
     * lockbox, then connects those whose connect flag is set. Failures are logged per credential,
     * so one bad entry does not stop the rest. If reading the lockbox fails, nothing is processed.
     */
    @Override
    public void connectSaved(SessionLogic sessionLogic) {
        List<TPDTrustedCredentials> allTrustedCreds = null;
        try {
            allTrustedCreds = getTrustedCredentialsTPD();
        } catch (LockBoxException e) {
            logger.error("Failed to get saved trusted credentials", e);
        }

        if (allTrustedCreds == null) {
            return;
        }

        for (TPDTrustedCredentials trustedCreds : allTrustedCreds) {
            try {
                trustedCreds.setConnectionState(TPDConnectionState.NOT_CONNECTED);
                trustedCreds.setConnectionDetailState(TPDConnectionDetailState.NO_CONNECTION_ATTEMPT);
                CredentialUtils.saveInLockBox(trustedCreds);
            } catch (LockBoxException ex) {
                logger.error("Failed to reset connection status to not connected", ex);
            }

            if (trustedCreds.isConnect()) {
                try {
                    connect(trustedCreds, sessionLogic, "Connected by system");
                } catch (BaseException | NullPointerException ex) {
                    logger.error("Failed to connect to system " + trustedCreds.getHostName()
                            + " with trusted credentials", ex);
                }
            }
        }
    }

    /**
     * Counterpart for OIU credentials: it resets each one's state and starts a connection thread
     * for it. Per-credential failures are logged and the loop continues.
     */
    @Override
    public void connectSavedOIU(SessionLogic sessionLogic) {
        List<OIUTrustedCredentials> allTrustedCreds = null;
        try {
            allTrustedCreds = OIUCredentialUtils.getFromLockBox();
        } catch (BaseException e) {
            logger.error("Failed to get saved oiu credentials", e);
        }

        if (allTrustedCreds == null) {
            return;
        }

        for (OIUTrustedCredentials oiuTrustedCredentials : allTrustedCreds) {
            try {
                oiuTrustedCredentials.setConnectionState(TPDConnectionState.NOT_CONNECTED);
                oiuTrustedCredentials.setConnectionDetailState(TPDConnectionDetailState.NO_CONNECTION_ATTEMPT);
                OIUCredentialUtils.saveInLockBox(oiuTrustedCredentials);
            } catch (BaseException ex) {
                logger.error("Failed to reset connection status to not connected", ex);
            }

            try {
                OIUConnectionThread thread = new OIUConnectionThread();
                thread.connect(oiuTrustedCredentials);
            } catch (BaseException | NullPointerException ex) {
                logger.error("Failed to connect to system " + oiuTrustedCredentials.getHostName()
                        + " with oiu credentials", ex);
            }
        }
    }

    /**
     * Builds a new list from the in-memory credentials plus the lockbox credentials; a null
     * lockbox result adds nothing. Callers may modify the list, as the heartbeat's filter does.
     */
    protected List<TPDTrustedCredentials> getTrustedCredentialsTPD() throws LockBoxException {
        List<TPDTrustedCredentials> listCreds = new ArrayList<TPDTrustedCredentials>();

        if (!localUid2creds.isEmpty()) {
            listCreds.addAll(localUid2creds.values());
        }
        List<TPDTrustedCredentials> lockBoxed = CredentialUtils.getFromLockBox();
        if (lockBoxed != null) {
            listCreds.addAll(lockBoxed);
        }
        return listCreds;
    }

    /**
     * The in-memory map wins, so an unsaved credential hides any lockbox entry with the same UID.
     */
    protected TPDTrustedCredentials getTrustedCredentialTPD(String trustedCredUID) throws LockBoxException {
        if (localUid2creds.containsKey(trustedCredUID)) {
            return localUid2creds.get(trustedCredUID);
        }
        return CredentialUtils.getFromLockBox(trustedCredUID);
    }

    /**
     * Maps IP to UID and UID to credential. It falls back to the lockbox only when the IP is not
     * in the in-memory index.
     */
    private TPDTrustedCredentials getTrustedCredentialsTPDbyIP(String ipAddress) throws LockBoxException {
        if (localCredsIp2uid.containsKey(ipAddress)) {
            return localUid2creds.get(localCredsIp2uid.get(ipAddress));
        }
        return CredentialUtils.getFromLockBoxByIP(ipAddress);
    }

    /**
     * Parks the self-signed certificate under its fingerprint and always returns false. Acceptance
     * is left to a later storeValidatedCertificate call.
     */
    @Override
    public boolean validateSelfSigned(TPDCertificate certificate) {

        saveCertForValidation(certificate.getFingerprint(), certificate);

        return false;
    }

    /**
     * Parks each certificate of the chain under its own fingerprint and returns false, so any
     * element can later be looked up or stored by fingerprint.
     */
    @Override
    public boolean validateCaSigned(TPDCertificate[] certificate) {

        saveCertsForValidation(certificate);

        return false;
    }

    private void saveCertForValidation(String key, TPDCertificate certificate) {

        certsPendingValidation.put(key, certificate);
    }

    /**
     * An empty array parks nothing. A repeated fingerprint replaces the earlier entry.
     */
    private void saveCertsForValidation(TPDCertificate[] certificate) {

        int certLength = certificate.length;
        for (int i = 0; i < certLength; i++) {
            certsPendingValidation.put(certificate[i].getFingerprint(), certificate[i]);
        }

    }

    /**
     * Returns null when nothing is parked under the key. create then embeds "CERT=null" in its
     * error message.
     */
    private CertificateWrapperV1 getCertWrapperForValidation(String key) {

        TPDCertificate tpdCert = certsPendingValidation.get(key);

        if (tpdCert == null) {
            return null;
        }

        return new CertificateWrapperV1(tpdCert);
    }

    /**
     * Notifications of a missing CA root are accepted and ignored.
     */
    @Override
    public void caRootCertificateMissing(String keystoreFile, char[] keystorePswd, TPDCertificate[] chain) {
    }

    /**
     * Registers this object as the API's certificate validator. Any failure becomes a 500 with
     * Foundation.0015.
     */
    @Override
    public void initializeCertificateHandler() throws BaseException {
        try {
            TPDApi.getInstance().registerCertificateValidator(this);
        } catch (Exception e) {
            throw new BaseException(e.getMessage(), 500)
                    .setExtendedErrorMessage("Foundation.0015", new String[0]);
        }
    }

    /**
     * Creates an application alert that names the host and the reason. If the lockbox has no
     * credential for the IP, the IP is used as the name. A null arrayUID targets GLOBAL-ALL, and
     * autoResolved sets the alert AUTOFIXED at once. A 401 from alert handling returns null; any
     * other BaseException is rethrown unchecked through Guava's Throwables.propagate.
     */
    private AlertV1 sendSystemStatusChangeAlert(String sysIpAddress, String arrayUID,
            TPDApplicationAlertType alertType, String reason, boolean autoResolved) {
        AlertV1 alert;
        try {
            String hostName = sysIpAddress;
            try {
                TPDTrustedCredentials creds = CredentialUtils.getFromLockBoxByIP(sysIpAddress);
                hostName = creds.getHostName();
            } catch (Exception ex) {
                logger.warn(5, "Unable to get array name from IP address (" + sysIpAddress + ")");
            }
            String systemWwn = (arrayUID != null) ? arrayUID : "GLOBAL-ALL";
            alert = AlertCommunicator.createApplicationAlert(systemWwn, alertType,
                    Arrays.asList(hostName, reason));
            if (autoResolved) {
                AlertCommunicator.modifyAlert(systemWwn, alert.getUID(), TPDAlertState.AUTOFIXED);
            }
        } catch (BaseException e) {
            if (e.getHttpStatusCode() == 401) {
                logger.warn("Unable to create a new session when send system status change alert");
            } else {
                Throwables.propagate(e);
            }
            return null;
        }
        return alert;
    }

    /**
     * Open disconnect and link-lost alerts, keyed by array UID. computeIfAbsent keeps the first
     * alert for a UID, so repeated events do not replace it. autoFixPendingAlert marks the alert
     * AUTOFIXED and removes the entry when the array comes back.
     */
    private static final Map<String, PendingAlert> pendingAlerts = new ConcurrentHashMap<>();

    /**
     * Of these values, the listener stores DISCONNECTED and LINK_LOST in pendingAlerts.
     */
    private enum PendingAlertType {
        CONNECTED, DISCONNECTED, LINK_LOST, LINK_ESTABLISHED
    }

    private class PendingAlert {
        PendingAlertType type;
        String alertUID;

        public PendingAlert(PendingAlertType type, String alertUID) {
            this.type = type;
            this.alertUID = alertUID;
        }
    }

    /**
     * Receives connection events from the API. Disconnects and lost links raise alerts that are
     * remembered as pending, and connects and re-established links auto-fix them. Shutdown,
     * restart and credential-failure events all go through one shutdownConnection routine, which
     * uses the REST communicator.
     */
    private class ConnectionListener implements TPDConnectionListener {
        @Override
        public void connected(String sysIpAddress, String arrayUID) {
            autoFixPendingAlert(sysIpAddress, arrayUID);
        }

        @Override
        public void disconnected(String sysIpAddress, String arrayUID, boolean remote, String reason) {
            // The alert is raised against GLOBAL-ALL but remembered under the event's array UID,
            // so that UID can be used to auto-fix it.
            AlertV1 alert = sendSystemStatusChangeAlert(sysIpAddress, "GLOBAL-ALL",
                    TPDApplicationAlertType.SYSTEM_DISCONNECTED, reason, false);
            if (alert != null) {
                pendingAlerts.computeIfAbsent(arrayUID,
                        uid -> new PendingAlert(PendingAlertType.DISCONNECTED, alert.getUID()));
            }
        }

        /**
         * The three requests differ only in their flags. Shutdown and credential failure remove
         * the array from caches without restarting, while restart keeps caches and reconnects.
         * Credential failure ends in INVALID_CREDENTIALS, which the heartbeat does not retry.
         */
        @Override
        public void shutdownConnection(String sysIpAddress, String arrayUID, Object data) {
            shutdownConnection(sysIpAddress, arrayUID, false, true, data.toString(),
                    TPDConnectionDetailState.USER_DISCONNECTED);
        }

        @Override
        public void restartConnection(String sysIpAddress, String arrayUID, Object data) {
            shutdownConnection(sysIpAddress, arrayUID, true, false, data.toString(),
                    TPDConnectionDetailState.USER_DISCONNECTED);
        }

        @Override
        public void trustedCredentialFailed(String sysIpAddress, String arrayUID, Object data) {
            shutdownConnection(sysIpAddress, arrayUID, false, true, data.toString(),
                    TPDConnectionDetailState.INVALID_CREDENTIALS);
        }

        /**
         * A reason containing "Too many CLI server connections" changes the end state to
         * TOO_MANY_CLI_CONNECTIONS. The routine acts once per IP at a time, and only for
         * credentials that are CONNECTED, or NOT_CONNECTED with LOST_CONNECTION or UNABLE_CONNECT.
         * The disconnect, and for a restart a reconnect 30 seconds later, go through
         * TrustedCredentialsCommunicator using the local audit challenge read from the lockbox.
         */
        private void shutdownConnection(String sysIpAddress, String arrayUID,
                boolean restartConnection, boolean removeFromCache, String reason,
                TPDConnectionDetailState endStateDetail) {
            String action = restartConnection ? "restart" : "shutdown";
            TPDConnectionDetailState finalDetailState = endStateDetail;
            if (reason.contains("Too many CLI server connections")) {
                finalDetailState = TPDConnectionDetailState.TOO_MANY_CLI_CONNECTIONS;
            }

            if (!StringUtils.isEmpty(sysIpAddress)) {
                TPDTrustedCredentials trustedCreds = null;
                try {
                    trustedCreds = getTrustedCredentialsTPDbyIP(sysIpAddress);
                } catch (LockBoxException ex) {
                    logger.warn("Exception occured trying to fetch credentials for " + sysIpAddress, ex);
                    return;
                }

                if (trustedCreds == null) {
                    logger.warn("Could not find trusted credentials for ip address " + sysIpAddress);
                    return;
                }

                // The check and the set happen under one lock, so two simultaneous events for the
                // same IP cannot both proceed.
                synchronized (arraysThatAreShuttingDownConnection) {
                    if (Boolean.TRUE.equals(arraysThatAreShuttingDownConnection.getIfPresent(sysIpAddress))) {
                        return;
                    }
                    arraysThatAreShuttingDownConnection.put(sysIpAddress, true);
                }

                // Only act on connections that are connected, lost or unable to connect
                if (!trustedCreds.getConnectionState().equals(TPDConnectionState.CONNECTED) &&
                        !(trustedCreds.getConnectionState().equals(TPDConnectionState.NOT_CONNECTED) &&
                                trustedCreds.getConnectionDetailState()
                                        .equals(TPDConnectionDetailState.LOST_CONNECTION))
                        &&
                        !(trustedCreds.getConnectionState().equals(TPDConnectionState.NOT_CONNECTED) &&
                                trustedCreds.getConnectionDetailState()
                                        .equals(TPDConnectionDetailState.UNABLE_CONNECT))) {

                    // Returning here leaves the shutdown marker true. It clears when it expires
                    // after two minutes or when a connection to the array is next established.
                    logger.warn(1, "Unexpected condition for " + sysIpAddress + ".  We were asked to " + action
                            + " connection, but current state of connection is " + trustedCreds.getConnectionState()
                            + "/" + trustedCreds.getConnectionDetailState());
                    return;
                }

                try {
                    // The base URL must parse as a URI. If it does not, the URISyntaxException
                    // branch clears the marker and rethrows as a runtime exception.
                    URI baseURI = new URI(ServerConfig.getUrlBase());
                    LockBox<String> box = LockBoxFactory.getInstance("lockbox");
                    String localChallenge = box.get("local_audit_challenge");
                    TrustedCredentialsCommunicator.disconnect(baseURI, null, localChallenge, trustedCreds.getUID(),
                            true, false, finalDetailState, removeFromCache, reason);
                    if (restartConnection) {
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        TrustedCredentialsCommunicator.connect(baseURI, null, localChallenge, trustedCreds.getUID(), false, reason);
                    }
                    // A successful request also leaves the marker set. Until updateState clears it
                    // or it expires, the heartbeat skips this IP.
                    return;
                } catch (BaseException | LockBoxException ex) {
                    logger.error("Failed to reconnect array for " + sysIpAddress, ex);
                } catch (URISyntaxException ex) {
                    // A malformed base URL clears the marker before failing, so later events for
                    // this IP are not blocked.
                    synchronized (arraysThatAreShuttingDownConnection) {
                        arraysThatAreShuttingDownConnection.put(sysIpAddress, false);
                    }
                    throw new BaseRuntimeException(ex);
                }
                synchronized (arraysThatAreShuttingDownConnection) {
                    arraysThatAreShuttingDownConnection.put(sysIpAddress, false);
                }
            } else {
                logger.error("Invalid ip address (" + sysIpAddress + ") when trying to shutdown connection");
            }
        }

        /**
         * Stores NOT_CONNECTED with LOST_CONNECTION, which the heartbeat excludes from automatic
         * reconnects. It then raises a link-lost alert, remembers it for auto-fixing, and flushes
         * the request cache so responses cached while connected are not served.
         */
        @Override
        public void linkLost(String sysIpAddress, String arrayUID, String reason) {
            try {
                TPDTrustedCredentials trustedCreds = getTrustedCredentialsTPDbyIP(sysIpAddress);
                if (trustedCreds != null) {
                    trustedCreds.setConnectionState(TPDConnectionState.NOT_CONNECTED);
                    trustedCreds.setConnectionDetailState(TPDConnectionDetailState.LOST_CONNECTION);
                    store(trustedCreds);
                }
            } catch (LockBoxException e) {
                logger.error(
                        "Failed to update connection state for TrustedCredential with IP = " + sysIpAddress, e);
            }

            AlertV1 alert = sendSystemStatusChangeAlert(sysIpAddress, "GLOBAL-ALL",
                    TPDApplicationAlertType.SYSTEM_LINK_LOST, reason, false);
            if (alert != null) {
                pendingAlerts.computeIfAbsent(arrayUID,
                        uid -> new PendingAlert(PendingAlertType.LINK_LOST, alert.getUID()));
            }

            RequestCache.INSTANCE.flushCache();
        }

        /**
         * Stores CONNECTED with CONNECTION_ESTABLISHED, tells sessions the array is back and
         * selects it in all of them. It then auto-fixes any pending alert and flushes the request
         * cache.
         */
        @Override
        public void linkEstablished(String sysIpAddress, String arrayUID) {
            try {
                TPDTrustedCredentials trustedCreds = getTrustedCredentialsTPDbyIP(sysIpAddress);
                if (trustedCreds != null) {
                    trustedCreds.setConnectionState(TPDConnectionState.CONNECTED);
                    trustedCreds.setConnectionDetailState(TPDConnectionDetailState.CONNECTION_ESTABLISHED);
                    trustedCreds.updateLastConnect();
                    trustedCreds.setAtlasModified(Calendar.getInstance());
                    store(trustedCreds);
                }
                SessionLogic sessionLogic = new DeviceSessionLogicV1();
                sessionLogic.trustedCredentialConnected(arrayUID);
                sessionLogic.selectArrayInAllSessionContexts(arrayUID, sysIpAddress);
            } catch (BaseException | LockBoxException e) {
                logger.error(
                        "Failed to update connection state for TrustedCredential with IP = " + sysIpAddress, e);
            }

            autoFixPendingAlert(sysIpAddress, arrayUID);

            RequestCache.INSTANCE.flushCache();
        }

        @Override
        public void eventsLinkLost(String sysIpAddress, String arrayUID, String reason) {
        }

        @Override
        public void eventsLinkEstablished(String sysIpAddress, String arrayUID) {
        }

        @Override
        public void userPasswordChanged(String username, String newPassword) {
        }

        @Override
        public void userLoginFailed(String sysIpAddress, String arrayUID, String username) {
        }

        /**
         * The pending entry is removed whether or not the alert update succeeds, so a failed
         * auto-fix is not retried.
         */
        private void autoFixPendingAlert(String sysIpAddress, String arrayUID) {
            PendingAlert pendingAlert = pendingAlerts.get(arrayUID);
            if (pendingAlert != null) {
                try {
                    AlertCommunicator.modifyAlert(arrayUID, pendingAlert.alertUID, TPDAlertState.AUTOFIXED);
                } catch (BaseException e) {
                    logger.warn(sysIpAddress + " : Failed to change pending alert state for array");
                }
                pendingAlerts.remove(arrayUID);
            }
        }
    }

    /**
     * Runs every minute after an initial delay. It cross-checks three views of connected arrays,
     * keyed by IP: credentials, data-store arrays and the API's connected IPs. Mismatches are only
     * logged, except an API connection whose IP has no credential at all, which is disconnected.
     */
    private class ConnectionMonitor extends TPDPeriodicJob {
        public ConnectionMonitor() {
            TPDJobScheduler.getInstance().schedulePeriodicWithDelay(this);
        }

        @Override
        public int getInterval() {
            return 1;
        }

        @Override
        public TimeUnit getIntervalUnits() {
            return TimeUnit.MINUTES;
        }

        @Override
        protected String getThreadName() {
            return "SSMC Connection Monitor";
        }

        @Override
        public void _run() {
            try {
                List<TPDTrustedCredentials> trustedCredentials = getTrustedCredentialsTPD();
                // Collectors.toMap throws IllegalStateException if two credentials, or two arrays
                // in the map below, share an IP.
                Map<String, TPDTrustedCredentials> trustedCredentialsMap = trustedCredentials.stream()
                        .collect(Collectors.toMap(TPDTrustedCredentials::getIpAddress, cred -> cred));

                IList<TPDStorageArray> arrays = TPDDataStore.getInstance().get(TPDStorageArray.class);
                Map<String, TPDStorageArray> dataStoreMap = arrays.stream()
                        .collect(Collectors.toMap(TPDStorageArray::getIpAddress, array -> array));

                Set<String> quickIndexIPs = new HashSet<>(TPDApi.getInstance().getConnectedIPs());

                checkFromTrustedCredentials(trustedCredentialsMap, dataStoreMap, quickIndexIPs);
                checkFromQuickIndex(quickIndexIPs, dataStoreMap, trustedCredentialsMap);
            } catch (LockBoxException ex) {
                logger.error("Error in connection monitor", ex);
            }
        }

        private void checkFromTrustedCredentials(Map<String, TPDTrustedCredentials> trustedCredentialsMap,
                Map<String, TPDStorageArray> dataStoreMap, Set<String> quickIndexIPs) {
            for (TPDTrustedCredentials cred : trustedCredentialsMap.values()) {
                String ipAddress = cred.getIpAddress();
                if (cred.isConnected()) {
                    // If we think we are connected, check that there is a corresponding data store and quick
                    // index entry
                    if (!dataStoreMap.containsKey(ipAddress)) {
                        logger.debug(10, "***************************************");
                        logger.debugf(10, "Array %s is connected, but we don't have an entry for it in the data store",
                                ipAddress);
                        logger.debug(10, "***************************************");
                    }
                    if (!quickIndexIPs.contains(ipAddress)) {
                        logger.debug(10, "***************************************");
                        logger.debugf(10, "Array %s is connected, but we don't have an entry for it in the quick index",
                                ipAddress);
                        logger.debug(10, "***************************************");
                    }
                }
            }
        }

        private void checkFromQuickIndex(Set<String> quickIndexIPs, Map<String, TPDStorageArray> dataStoreMap,
                Map<String, TPDTrustedCredentials> trustedCredentialsMap) {
            for (String ipAddress : quickIndexIPs) {
                // state is null when no credential exists for the IP. The containsKey branch below
                // handles that case before the null test is reached.
                TPDConnectionState state = trustedCredentialsMap.get(ipAddress) != null
                        ? trustedCredentialsMap.get(ipAddress).getConnectionState()
                        : null;

                if (!dataStoreMap.containsKey(ipAddress)) {
                    logger.debug(10, "***************************************");
                    logger.debugf(10, "Array %s has a commInfo, but we don't have an entry for it in the data store",
                            ipAddress);
                    logger.debug(10, "***************************************");
                }

                // This is the only corrective action the monitor takes: an API connection whose IP
                // matches no credential is disconnected with the logged reason.
                if (!trustedCredentialsMap.containsKey(ipAddress)) {
                    String reason = String.format(
                            "Array %s has a commInfo, but we don't have trusted credential for it", ipAddress);
                    logger.error(10, "***************************************");
                    logger.errorf(10, reason);
                    logger.errorf(10, "Shutting down connections for array %s", ipAddress);
                    TPDApi.getInstance().disconnect(ipAddress, reason);
                    logger.error(10, "***************************************");
                } else if (state == null || (!state.equals(TPDConnectionState.CONNECTED)
                        && !state.equals(TPDConnectionState.CONNECTING))) {
                    logger.error(10, "***************************************");
                    logger.errorf(10, "Array %s has a commInfo, but the trusted credential says it is not connected",
                            ipAddress);
                    logger.error(10, "***************************************");
                }
            }
        }

        @Override
        protected TPDThreadContext updateThreadContext(TPDThreadContext context) {
            return context;
        }
    }

    /**
     * Periodic reconnect job. Each run retries credentials that want a connection but are
     * NOT_CONNECTED. It skips those awaiting certificate review or CA upload, those that just lost
     * their link, those with invalid credentials, and IPs marked as connecting or shutting down.
     * OIU credentials get the same treatment, except that invalid credentials are retried.
     */
    private class HeartbeatManager extends TPDPeriodicJob {
        private int heartbeatInterval;

        /**
         * A non-positive interval falls back to 5 minutes. Scheduling happens in the constructor,
         * so creating the object starts the job.
         */
        public HeartbeatManager(int heartbeatInterval) {
            this.heartbeatInterval = heartbeatInterval;
            if (this.heartbeatInterval <= 0) {
                this.heartbeatInterval = 5;
            }
            TPDJobScheduler.getInstance().schedulePeriodic(this);
        }

        public String getThreadName() {
            return "Automatic Reconnect Heartbeat";
        }

        public int getInterval() {
            return heartbeatInterval;
        }

        public TimeUnit getIntervalUnits() {
            return TimeUnit.MINUTES;
        }

        @Override
        protected TPDThreadContext updateThreadContext(TPDThreadContext context) {
            return context;
        }

        @Override
        public void _run() {
            logger.debug("Heartbeat beating.");

            List<TPDTrustedCredentials> trustedCredentials = null;

            try {
                // This call resolves to the job's own private getTrustedCredentials, not the outer
                // method of the same name. That is why it returns TPD credentials and throws
                // LockBoxException.
                trustedCredentials = getTrustedCredentials();
            } catch (LockBoxException ex) {
                logger.error("Could not open lockbox in heartbeat thread", ex);
                return;
            }

            if (trustedCredentials == null || trustedCredentials.isEmpty()) {
                logger.debug("List of trusted arrays is empty");
                return;
            }

            for (TPDTrustedCredentials creds : trustedCredentials) {
                // Both caches are read by IP address here. A true entry means another path is
                // already handling the array.
                if (Boolean.TRUE.equals(arraysThatAreConnecting.getIfPresent(creds.getIpAddress())) ||
                        Boolean.TRUE.equals(arraysThatAreShuttingDownConnection.getIfPresent(creds.getIpAddress()))) {
                    // we are connecting or shutting down, don't mess with it
                    continue;
                }

                if ((creds.isConnect()
                        && (creds.getConnectionState() == TPDConnectionState.NOT_CONNECTED)
                        // don't reconnect arrays that need a CA certificate upload
                        && !creds.getConnectionDetailState().equals(TPDConnectionDetailState.CACERT_UPLOAD_NEEDED)
                        // don't reconnect arrays that need certificate auth
                        && !creds.getConnectionDetailState().equals(TPDConnectionDetailState.CERT_VALIDATION_NEEDED)
                        // don't reconnect arrays that we just lost connection to.
                        && !creds.getConnectionDetailState().equals(TPDConnectionDetailState.LOST_CONNECTION)
                        // don't reconnect arrays with invalid credentials in lockbox
                        && !creds.getConnectionDetailState().equals(TPDConnectionDetailState.INVALID_CREDENTIALS)

                )) {
                    try {
                        // connect applies its own per-UID guard and the connection limit, so a
                        // retry may still be skipped or refused.
                        connect(creds, new DeviceSessionLogicV1(), "Connected by system");
                    } catch (BaseException ex) {
                        logger.error("Attempt to automatically reconnect failed", ex);
                    }
                }
            }

            try {
                // A BaseException while reading the OIU lockbox ends this run. The TPD reconnects
                // above have already been started by then.
                List<OIUTrustedCredentials> allOiu = OIUCredentialUtils.getFromLockBox();
                for (OIUTrustedCredentials oiuTrustedCredentials : allOiu) {
                    if ((oiuTrustedCredentials.isConnect()
                            && (oiuTrustedCredentials.getConnectionState() == TPDConnectionState.NOT_CONNECTED)
                            // don't reconnect arrays that need a CA certificate upload
                            && !oiuTrustedCredentials.getConnectionDetailState()
                                    .equals(TPDConnectionDetailState.CACERT_UPLOAD_NEEDED)
                            // don't reconnect arrays that need certificate auth
                            && !oiuTrustedCredentials.getConnectionDetailState()
                                    .equals(TPDConnectionDetailState.CERT_VALIDATION_NEEDED)
                            // don't reconnect arrays that we just lost connection to.
                            && !oiuTrustedCredentials.getConnectionDetailState()
                                    .equals(TPDConnectionDetailState.LOST_CONNECTION)
                    )) {
                        try {
                            OIUConnectionThread thread = new OIUConnectionThread();
                            thread.connect(oiuTrustedCredentials);
                        } catch (BaseException e) {
                            logger.error("Attempt to automatically reconnect failed", e);
                        }
                    }
                }
            } catch (BaseException e) {
                logger.error("Could not open lockbox in heartbeat thread", e);
                return;
            }
        }

        /**
         * Returns null when there are no credentials. Otherwise it drops those marked
         * UNSUPPORTED_FCLASS or UNSUPPORTED_TCLASS, which the log describes as unsupported
         * hardware.
         */
        private List<TPDTrustedCredentials> getTrustedCredentials() throws LockBoxException {
            List<TPDTrustedCredentials> trustedCredentials = getTrustedCredentialsTPD();
            if ((trustedCredentials == null) || (trustedCredentials.size() == 0)) {
                return null;
            }

            Iterator<TPDTrustedCredentials> iterator = trustedCredentials.iterator();
            // Arrays with specific connection details do not need to be handled
            while (iterator.hasNext()) {
                TPDTrustedCredentials creds = iterator.next();
                if ((creds.getConnectionDetailState() == TPDConnectionDetailState.UNSUPPORTED_FCLASS)
                        || (creds.getConnectionDetailState() == TPDConnectionDetailState.UNSUPPORTED_TCLASS)) {
                    logger.debug("Array removed from heartbeat list due to unsupported hardware");
                    iterator.remove();
                }
            }

            return trustedCredentials;
        }
    }

    /**
     * Returns an empty map at once, while the per-UID work runs on an "Update Connections" thread.
     * That thread's result map is discarded, so outcomes show only in stored state and the audit
     * log.
     */
    @Override
    public Map<String, TrustedCredentialsGetV1> updateConnections(String sessionToken, URI baseUri, String username,
            TrustedCredentialsSetWrapperV1 wrapper, SessionLogic sessionLogic,
            boolean waitForDisconnect, String reason) throws BaseException {

        new Thread(() -> _updateConnections(sessionToken, baseUri, username, wrapper, sessionLogic, waitForDisconnect,
                reason), "Update Connections").start();

        return new HashMap<>();
    }

    /**
     * Bulk form of update, applied to each UID in the wrapper; the request's user name, password,
     * save and connect flags apply to every UID. One audit entry is reused and logged per UID.
     * UIDs marked CONNECTION_REMOVED get only an error message. The others go through the update
     * sequence and have their detail state recorded in credRemovedMap. Disconnects here always
     * wait and end in USER_DISCONNECTED.
     */
    private Map<String, TrustedCredentialsGetV1> _updateConnections(String sessionToken, URI baseUri, String username,
            TrustedCredentialsSetWrapperV1 wrapper, SessionLogic sessionLogic,
            boolean waitForDisconnect, String reason) {

        AuditEntry entry = new AuditEntry(null, username, sessionToken, "UPDATE", "TrustedCredential", null,
                "SUCCESS", "INFO",
                (wrapper.isConnect() ? "Connect" : "Disconnect") + " Trusted Credential");
        Map<String, TrustedCredentialsGetV1> trustedCredentialsMap = new HashMap<>();

        TPDTrustedCredentials updateCreds = wrapper.getApiObject();
        TPDTrustedCredentials currentCreds = new TPDTrustedCredentials();

        TrustedCredentialsGetWrapperV1 currentCred;

        String newUserName = updateCreds.getUserName();
        String newPassword = updateCreds.getPassword();

        for (String trustedCredUID : wrapper.getUidList()) {
            try {

                currentCreds = getTrustedCredentialTPD(trustedCredUID);
                currentCred = new TrustedCredentialsGetWrapperV1(currentCreds);
                entry.setSystemName(currentCreds.getIpAddress());
                entry.setObjectName(currentCreds.getIpAddress());
                entry.setResult("SUCCESS");

                // Save changed.
                if (updateCreds.isSave() != null && (currentCreds.isSave() == null
                        || updateCreds.isSave() != currentCreds.isSave())) {
                    if (updateCreds.isSave()) {
                        // Should remove from local cache indexes
                        TPDTrustedCredentials removed = localUid2creds.remove(trustedCredUID);
                        localCredsIp2uid.remove(removed.getIpAddress());
                    } else {
                        CredentialUtils.removeFromLockBox(trustedCredUID);
                    }
                    currentCreds.setSave(updateCreds.isSave());
                    store(currentCreds);
                }

                if (!TPDConnectionDetailState.CONNECTION_REMOVED.equals(credRemovedMap.get(trustedCredUID))) {
                    if (newUserName != null || newPassword != null) {
                        if (currentCreds.getConnectionState() == TPDConnectionState.CONNECTED
                                || currentCreds.getConnectionState() == TPDConnectionState.CONNECTING) {
                            throw new BaseException("Must not be connected to change credentials", 400)
                                    .setExtendedErrorMessage("Foundation.0017", new String[0]);
                        }
                        if (newUserName != null) {
                            currentCreds.setUserName(newUserName);
                        }
                        if (newPassword != null) {
                            currentCreds.setPassword(newPassword);
                        }
                        store(currentCreds);
                    }

                    if (isConnectionChangeNeeded(updateCreds, currentCreds, wrapper.getCertValidated())) {
                        if (updateCreds.isConnect()) {
                            connect(currentCreds, sessionLogic, reason);
                        } else {
                            disconnect(currentCreds, true, TPDConnectionDetailState.USER_DISCONNECTED, true,
                                    "Disconnected by user request");
                        }
                    }

                    // If we are connecting without verifying the password
                    // do not set the connect flag until it succeeds.
                    if (wrapper.isUpdateConnect()) {
                        currentCreds.setConnect(updateCreds.isConnect());
                    }
                    store(currentCreds);

                    credRemovedMap.put(trustedCredUID, currentCreds.getConnectionDetailState());
                    trustedCredentialsMap.put(trustedCredUID, currentCred);
                } else {
                    currentCred.setErrorMessage("Array id already shutting down");
                    trustedCredentialsMap.put(trustedCredUID, currentCred);
                }

            } catch (Exception e) {
                // A NullPointerException, such as the one an unknown UID causes when its address
                // is read, is audited as FAILURE but gets no entry in the result map.
                if (!(e instanceof NullPointerException)) {
                    currentCred = new TrustedCredentialsGetWrapperV1(currentCreds);
                    currentCred
                            .setErrorMessage(e.getLocalizedMessage() == null ? "No data" : e.getLocalizedMessage());
                    trustedCredentialsMap.put(trustedCredUID, currentCred);
                }
                entry.setResult("FAILURE");
            } finally {
                AuditLogger.log(baseUri, sessionToken, entry);
            }
        }
        return trustedCredentialsMap;

    }

    /**
     * Returns false whenever the requested connect flag is null. Otherwise it returns true when
     * the stored flag is null or differs; when connecting is requested and either a certificate
     * was just validated or the state is NOT_CONNECTED; or when disconnecting is requested while
     * CONNECTED, or while NOT_CONNECTED with LOST_CONNECTION. Example: requested true with state
     * NOT_CONNECTED gives true whatever the stored flag.
     */
    private boolean isConnectionChangeNeeded(TPDTrustedCredentials updateCreds, TPDTrustedCredentials currentCreds,
            boolean isCertValidated) {
        return (updateCreds.isConnect() != null && (currentCreds.isConnect() == null ||
                updateCreds.isConnect() != currentCreds.isConnect() ||
                (updateCreds.isConnect() && isCertValidated) ||
                (updateCreds.isConnect() && currentCreds.getConnectionState().equals(
                        TPDConnectionState.NOT_CONNECTED))
                ||
                (!updateCreds.isConnect()
                        && currentCreds.getConnectionState().equals(TPDConnectionState.NOT_CONNECTED)
                        && currentCreds.getConnectionDetailState()
                                .equals(TPDConnectionDetailState.LOST_CONNECTION))
                ||
                (!updateCreds.isConnect()
                        && currentCreds.getConnectionState().equals(TPDConnectionState.CONNECTED))));
    }

    /**
     * Like updateConnections, it returns an empty map at once and removes on a "Remove
     * Connections" thread. The base URI is taken from uriInfo here, so only the URI is passed to
     * that thread.
     */
    @Override
    public Map<String, String> removeConnections(List<String> uidList, String sessionToken, UriInfo uriInfo,
            String reason) throws BaseException {

        URI baseUri = uriInfo.getBaseUri();

        new Thread(() -> _removeConnections(uidList, sessionToken, baseUri, reason), "Remove Connections").start();
        return new HashMap<>();
    }

    /**
     * For each UID it audits a DELETE and reads the credential; an unknown UID's 404 goes into the
     * error map. If the connect flag is set and the address maps to a known array, sessions are
     * told the array is gone. It then removes the credential with a waiting disconnect and marks
     * the UID CONNECTION_REMOVED.
     */
    private Map<String, String> _removeConnections(List<String> uidList, String sessionToken, URI baseUri,
            String reason) {
        AuditEntry entry = new AuditEntry();
        Map<String, String> errorMap = new HashMap<>();
        SessionLogic sessionLogic = new DeviceSessionLogicV1();

        for (String trustedCredUID : uidList) {
            try {
                entry = new AuditEntry("n/a", "n/a", sessionToken, "DELETE", "TrustedCredential",
                        trustedCredUID, "SUCCESS", "INFO", "Trusted Credential");

                TrustedCredentialsGetV1 cred = getTrustedCredential(trustedCredUID);
                entry.setUser(cred.getUserName());
                entry.setObjectName(cred.getHostName());
                entry.setSystemName(cred.getHostName());

                // If this trusted credential is set to connect, tell the
                // session logic to remove it.
                if (cred.isConnect()) {
                    // dnsFailureFatal is false, so an unresolvable address skips the session
                    // notification instead of failing the removal.
                    String systemWWN = getSystemWWN(cred.getIpAddress(), false);
                    if (systemWWN != null) {
                        sessionLogic.trustedCredentialDisconnected(systemWWN, cred.getIpAddress(), true, reason);
                    }
                }
                remove(trustedCredUID);
                // The marker is written after remove so that the disconnect inside remove still
                // runs. Writing it first would make disconnect return early.
                credRemovedMap.put(trustedCredUID, TPDConnectionDetailState.CONNECTION_REMOVED);
            } catch (Exception ex) {
                entry.setResult("FAILURE");
                errorMap.put(trustedCredUID, ex.getLocalizedMessage());
            }
            AuditLogger.log(baseUri, entry);
        }
        return errorMap;
    }

    /**
     * Refreshes one OIU source's cache and reports progress through the detail state:
     * CACHE_REFRESH_IN_PROGRESS before, CACHE_REFRESH_COMPLETED after, and CACHE_REFRESH_FAILED if
     * the refresh or a save throws. Each state is saved to the OIU lockbox so readers can follow
     * the progress.
     */
    private class RefreshOIUCacheThread extends Thread {
        private OIUTrustedCredentials trustedCreds = null;

        public RefreshOIUCacheThread(OIUTrustedCredentials trustedCreds) {
            this.trustedCreds = trustedCreds;
            this.setName("Refresh OIU Cache Thread : " + trustedCreds.getIpAddress());
        }

        public void run() {
            try {
                trustedCreds.setAtlasModified(Calendar.getInstance());
                trustedCreds.setConnectionDetailState(TPDConnectionDetailState.CACHE_REFRESH_IN_PROGRESS);
                OIUCredentialUtils.saveInLockBox(trustedCreds);
                tpdOiuManager.refreshCache(trustedCreds.getOiuArrayType().name(), trustedCreds.getOiuArrayId());
                trustedCreds.setAtlasModified(Calendar.getInstance());
                trustedCreds.setConnectionDetailState(TPDConnectionDetailState.CACHE_REFRESH_COMPLETED);
                OIUCredentialUtils.saveInLockBox(trustedCreds);
            } catch (OIUException | BaseException e) {
                logger.error("Failed to refresh cache of array " + trustedCreds.getIpAddress(), e);
                trustedCreds.setAtlasModified(Calendar.getInstance());
                trustedCreds.setConnectionDetailState(TPDConnectionDetailState.CACHE_REFRESH_FAILED);
                try {
                    OIUCredentialUtils.saveInLockBox(trustedCreds);
                } catch (BaseException e1) {
                    logger.error("Failed to refresh cache of array " + trustedCreds.getIpAddress(), e);
                }
            }
        }
    }
}
