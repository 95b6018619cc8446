/*
 * Handles device sessions for the SessionLogic contract. It authenticates a login, issues a
 * session token and stores the credentials, per-array permissions and a session context in one
 * shared SessionLogicData object. Later calls use that object to answer which systems, domains,
 * operations and licensed features a token may use. The create method picks one of three login
 * paths: cloning an existing token, checking a local admin or array users through TPDConnectUtil,
 * or authenticating a service-processor user when running on an SP. Most queries first pass
 * checkIfValid, which by default also renews the session timer. Array connect, disconnect,
 * password-change and login-failure events update the stored permissions and contexts of live
 * sessions.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.audit.AuditLogger;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.SessionLogic;
import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsSetV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionInfoV1;
import com.hp.tpd.foundation.web.v1.wrappers.session.SessionContextWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.session.SessionCredentialsSetWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.session.SessionCredentialsWrapperV1;
import com.hp.tpd.logic.util.DeviceFilterUtil;
import com.hp.tpd.logic.util.SystemUtil;
import com.hp.tpd.security.LocalChallenge;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.CacheResults;
import com.hp.tpd.share.CredentialUtils;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.chrp.errors.ExtendedErrorMessage;
import com.hp.tpd.share.chrp.errors.ExtendedErrorMessages;
import com.hp.tpd.share.chrp.errors.MessageLevel;
import com.hp.tpd.share.chrp.errors.MessageRegistryStore;
import com.hp.tpd.share.chrp.errors.ResponseMessages;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.locale.SessionLocale;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.logic.module.ApiVersion;
import com.hp.tpd.share.security.SecurityConfig;
import com.hp.tpd.share.sp.AuthServUtils;
import com.hp.tpd.share.sp.SPLockboxUtils;
import com.hp.tpd.share.sp.SPTPDTrustedCredentials;
import com.hp.tpd.share.sp.SPUsers;
import com.hp.tpd.share.web.cache.RequestCache;
import com.tpd.inform.api.TPDApi;
import com.tpd.inform.api.TPDAuthenticationMethod;
import com.tpd.inform.api.TPDConnectionListener;
import com.tpd.inform.api.TPDFeature;
import com.tpd.inform.api.TPDOperation;
import com.tpd.inform.api.direct.TPDSessionCredentials;
import com.tpd.inform.api.internal.util.TPDConnectUtil;
import com.tpd.inform.api.internal.util.TPDUserValidateResponse;
import com.tpd.inform.api.internal.util.TPDValidationUtil;
import com.tpd.inform.data.array.TPDStorageArray;
import com.tpd.inform.data.base.TPDBaseObject;
import com.tpd.inform.data.comm.TPDTrustedCredentials;
import com.tpd.inform.data.exception.TPDConnectionShutdownException;
import com.tpd.inform.data.exception.TPDException;
import com.tpd.inform.data.exception.TPDInvalidArrayStateException;
import com.tpd.inform.data.task.TPDTaskState;
import com.tpd.inform.data.user.TPDArrayUser;
import com.tpd.inform.data.user.TPDDomain;
import com.tpd.inform.data.user.TPDDomainPriv;
import com.tpd.inform.data.util.TPDCollectionUtil;
import com.tpd.inform.datastore.immutable.IList;
import com.tpd.inform.util.TPDJob;
import com.tpd.inform.util.TPDJobScheduler;
import com.tpd.inform.util.TPDSPPlatform;
import com.tpd.inform.util.TPDStringUtil;
import com.tpd.inform.util.TPDThreadContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * All state is in static fields, so every instance works on the same SessionLogicData, the same
 * connection listener and the same locks.
 */
public class DeviceSessionLogicV1 implements SessionLogic {
    /**
     * Each construction sets the static data class, but only the first one registers the listener.
     * The lock plus the null check stop a second instance from adding a duplicate listener to the
     * TPD API.
     */
    public DeviceSessionLogicV1() {
        setLogicData(DeviceSessionLogicData.class);
        synchronized (connectionListenerLock) {
            if (connectionListener == null) {
                connectionListener = new ConnectionListener();
                TPDApi.getInstance().addConnectionListener(connectionListener);
            }
        }
    }

    /**
     * An instance method that writes a static field. It only has an effect if it runs before the
     * first getLogicData call, because an existing logicData is never replaced.
     */
    protected void setLogicData(Class<?> logicDataClass) {
        DeviceSessionLogicV1.logicDataClass = logicDataClass;
    }

    /**
     * Creates the single shared data object lazily, by reflection from logicDataClass. If that
     * class cannot be instantiated or accessed, it falls back to DeviceSessionLogicData. The lock
     * ensures that concurrent first calls build only one instance.
     */
    protected static SessionLogicData getLogicData() {
        synchronized (SessionLogicData.class) {
            if (logicData == null) {
                try {
                    logicData = (SessionLogicData) logicDataClass.newInstance();
                }
                catch (InstantiationException | IllegalAccessException e) {
                    logicData = new DeviceSessionLogicData();
                }
            }
            return logicData;
        }
    }

    private static Class<?> logicDataClass = null;
    private static SessionLogicData logicData = null;

    private static Logger logger = Logger.getLogger(DeviceSessionLogicV1.class); //$NON-NLS-1$

    private static ConnectionListener connectionListener;
    /**
     * Covers token generation, storing a new session and its context, and session removal, so that
     * these steps from different threads do not interleave.
     */
    private static Object sessionsLock = new Object();
    private static Object connectionListenerLock = new Object();

    /**
     * Static shortcut that lets callers without an instance read a session's locale.
     */
    public static SessionLocale getSessionLocale(String sessionToken) throws BaseException {
        return getLogicData().getSessionLocale(sessionToken);
    }

    /**
     * Background job, scheduled after a successful array-user login, that reports each array which
     * refused the user with a status other than 401.
     */
    class SendLoginActivities extends TPDJob {

        private URI reqBaseURI;
        private String sessionToken;
        private TPDUserValidateResponse validationResponse;
        private String userName;

        public SendLoginActivities(URI reqBaseURI, String sessionToken, String userName,
                TPDUserValidateResponse validationResponse) {
            this.reqBaseURI = reqBaseURI;
            this.sessionToken = sessionToken;
            this.userName = userName;
            this.validationResponse = validationResponse;
        }

        @Override
        public void _run() {
            // Maps each array IP to a pair of (status, low-level message). 401 entries mean bad
            // credentials, which login already reported in its error messages, so only the other
            // failures become GUI activities.
            Map<String, Pair<Integer, String>> ip2errors = validationResponse.getArrayIp2error();
            for (Entry<String, Pair<Integer, String>> entry : ip2errors.entrySet()) {
                if (entry.getValue().getLeft() != 401) {
                    sendValidateFailureActivity(reqBaseURI, sessionToken, entry.getKey(), entry.getValue().getRight());
                }
            }
        }

        @Override
        protected String getThreadName() {
            return "Send Login Activies";
        }

        @Override
        protected TPDThreadContext updateThreadContext(TPDThreadContext context) {
            return context;
        }

        /**
         * Builds and sends one failure activity. Sessions flagged internal get none. The array UID
         * stays GLOBAL-ALL when no array matches the IP. The display name stays the IP when the
         * lockbox has no entry or cannot be read.
         */
        private void sendValidateFailureActivity(
                URI requestURI,
                String sessionToken,
                String ipAddress,
                String lowLevelError) {
            try {
                // The context is fetched through SessionCommunicator with the request URI. If the
                // session has gone away, the resulting 401 BaseException is caught below without
                // logging.
                SessionContextV1 context = SessionCommunicator.getSessionContext(requestURI, sessionToken);
                if (!context.isInternal()) {
                    String arrayWwn = "GLOBAL-ALL";
                    try {
                        TPDStorageArray array = TPDApi.getStorageArrayByIpAddress(ipAddress);
                        arrayWwn = array.getArrayUID();
                    }
                    catch (TPDException e) {
                        // not interested
                    }
                    ChangedSession changedSession = new ChangedSession(
                            sessionToken,
                            ipAddress,
                            arrayWwn,
                            context.getLocale(),
                            lowLevelError);

                    String hostName = changedSession.getIpAddress();
                    try {
                        TPDTrustedCredentials creds = CredentialUtils.getFromLockBoxByIP(changedSession.getIpAddress());
                        if (creds != null) {
                            hostName = creds.getHostName();
                        }
                    }
                    catch (LockBoxException ex) {
                        // unable to get the array name so use the ip address
                        logger.debug(
                                5,
                                "Unable to get array name from IP address (" + changedSession.getIpAddress() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    List<String> messageArgs = new ArrayList<>();
                    messageArgs.add(hostName);
                    messageArgs.add(lowLevelError);
                    // Localized from message Foundation.0049 with the arguments host name, then
                    // error. The English text is used when the registry has nothing for that
                    // locale.
                    String localizedMessage = MessageRegistryStore.INSTANCE.getLocalizedMessage(
                            ApiVersion.V1,
                            changedSession.getLocale(),
                            "Foundation.0049",
                            messageArgs,
                            "Could not add system " + hostName + " to session because of error "
                                    + lowLevelError);

                    DeviceSessionLogicData.sendSessionActivityToGui(
                            changedSession,
                            localizedMessage,
                            TPDTaskState.EXCEPTION);
                }
            }
            catch (BaseException ex) {
                // A 401 here means the session no longer exists by the time the job runs, so no
                // warning is written.
                if (ex.getHttpStatusCode() != 401) {
                    logger.warn("Unabled to send user validation failure activity to UI", ex); //$NON-NLS-1$
                }
            }
        }

    }

    /**
     * Dispatches a login. A certificate login must first pass the local challenge. A source token
     * means clone. Otherwise, admin logins on an SP go to createNewSPSession and all other logins
     * go to createNewSession.
     */
    @Override
    public String create(
            URI reqBaseURI,
            JsonActionParameters<SessionCredentialsSetV1> parameters,
            List<Locale> acceptable,
            String clientIp)
            throws BaseException {

        SessionCredentialsSetV1 newCreds = parameters.convert(SessionCredentialsSetWrapperV1.class);

        if (newCreds.getAuthMethod().equals(TPDAuthenticationMethod.CERTIFICATE)) {
            LocalChallenge.verify(newCreds.getLocalChallenge());
        }

        if (newCreds.getSourceToken() != null) {
            // Clone an existing session.
            final SessionCredentialsV1 existingSessionCreds = getCredentials(newCreds.getSourceToken());
            final SessionContextV1 context = getSessionContext(newCreds.getSourceToken());

            // The clone takes its identity from the source session rather than from the request,
            // so the user name cannot differ from the source token's.
            newCreds.setUserName(existingSessionCreds.getUserName());

            // The password is copied only when the source is not a local admin. A local-admin
            // clone keeps whatever password field the request carried.
            if (!context.isLocalAdmin()) {
                newCreds.setPassword(existingSessionCreds.getPassword());
            }
            newCreds.setAuthMethod(existingSessionCreds.getAuthMethod());
            newCreds.setAdminLogin(context.isLocalAdmin());

            // On an SP the clone becomes a fresh SP session with doClone true, which skips
            // password authentication. Identity was already proven by the valid source token.
            if (TPDSPPlatform.isRunningOnSP() && newCreds.getAdminLogin()) {
                // SP environment
                // Can't clone SP session so create new session
                newCreds.setSourceToken(null);
                return createNewSPSession(reqBaseURI, newCreds, acceptable, clientIp, true);
            }
            else {
                return cloneSession(reqBaseURI, clientIp, newCreds);
            }
        }

        if (TPDSPPlatform.isRunningOnSP() && newCreds.getAdminLogin()) {
            return createNewSPSession(reqBaseURI, newCreds, acceptable, clientIp, false);
        }
        else {
            return createNewSession(reqBaseURI, newCreds, acceptable, clientIp);
        }
    }

    /**
     * Leaves the token copy to SessionLogicData and writes exactly one audit entry. It is SUCCESS
     * with the new token as object name, or FAILURE when the copy throws. The finally block logs
     * both cases under the source token.
     */
    private String cloneSession(URI reqBaseURI, String clientIp, SessionCredentialsSetV1 newCreds) throws BaseException {
        AuditEntry entry = new AuditEntry(
                "n/a",
                clientIp,
                newCreds.getUserName(),
                newCreds.getSourceToken(),
                "CREATE",
                "UserSession",
                "Session Action",
                null,
                "SUCCESS",
                "Clone session for background task",
                "INFO");
        try {
            final String newToken = DeviceSessionLogicV1.getLogicData().cloneSession(
                    reqBaseURI,
                    newCreds.getSourceToken(),
                    newCreds.getSessionTimeout());
            entry.setObjectName(newToken);
            return newToken;
        }
        catch (Exception ex) {
            entry.setResult("FAILURE");
            // Rethrows the exception unchanged. Java's precise rethrow lets this compile under
            // "throws BaseException", because only BaseException and unchecked exceptions can
            // reach this point.
            throw ex;
        }
        finally {
            AuditLogger.log(reqBaseURI, newCreds.getSourceToken(), entry);
        }
    }

    /**
     * Authenticates, then stores the session. Local admin logins are checked only against
     * SecurityConfig. Other logins are validated on the connected arrays and succeed if at least
     * one array accepts the user. The audit entry ends as SUCCESS, UNAUTHORIZED or FAILURE and is
     * logged in the finally block in every case.
     */
    public String createNewSession(
            URI reqBaseURI,
            SessionCredentialsSetV1 creds,
            List<Locale> acceptable,
            String clientIp)
            throws BaseException {
        AuditEntry entry = new AuditEntry(
                "n/a",
                clientIp,
                creds.getUserName(),
                null,
                "CREATE",
                "UserSession",
                "Session Action",
                creds.getUserName(),
                "SUCCESS",
                "Login" + (creds.getPurpose() != null ? " for " + creds.getPurpose() : ""),
                "INFO");
        String sessionToken = null;

        try {
            TPDUserValidateResponse validationResponse = null;
            boolean successfulLoginWasLocalAdmin = false;

            // For admin logins validationResponse stays null. As a result the stored permission
            // map is empty and no activity job is scheduled.
            if (creds.getAdminLogin()) {
                // Local admin login is checked against the stored local admin password only.
                if (creds.getUserName() != null && creds.getUserName().equals(SecurityConfig.getLocalAdminName())) {
                    String storedPassword = SecurityConfig.getLocalAdminPassword(creds.getUserName());
                    if (storedPassword != null
                            && (creds.getPassword() != null) && creds.getPassword().equals(storedPassword)) {
                        successfulLoginWasLocalAdmin = true;
                    }
                }
                // Any admin login that is not an exact name and password match fails here,
                // including a null name or password. It waits five seconds and then fails with 401
                // Foundation.0001.
                if (!successfulLoginWasLocalAdmin) {
                    entry.setResult("UNAUTHORIZED");
                    //delay on failure
                    try {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    throw new BaseException("Invalid user (" + creds.getUserName() + ") or password", 401) //$NON-NLS-1$ //$NON-NLS-2$
                            .setExtendedErrorMessage("Foundation.0001", new String[] { creds.getUserName() });
                }
            }
            else {
                // Without any array connection only the local admin can log in. This check returns
                // 503 Foundation.0043 before any validation is attempted.
                if (!TPDConnectUtil.hasActiveConnections()) {
                    entry.setResult("FAILURE");
                    throw new BaseException(
                            "No active connections to StoreServ(s) detected. Login as local admin to connect/configure StoreServ arrays.", //$NON-NLS-1$ 
                            503)
                                    .setExtendedErrorMessage("Foundation.0043", new String[0]); //$NON-NLS-1$
                }
                // The filter lambda decides per connection whether to validate there. Arrays with
                // no lockbox entry are included, as are entries that are connected. Disconnected
                // entries are skipped, and a lockbox read error also excludes the array.
                validationResponse =
                        TPDConnectUtil.validateUser(
                                creds.getUserName(),
                                creds.getPassword(),
                                creds.getAuthMethod(),
                                (commInfo) -> {
                                    // only use arrays whose trusted credentials are connected
                                    try {
                                        TPDTrustedCredentials cred = CredentialUtils.getFromLockBoxByIP(commInfo
                                                .getConnectionIP());
                                        return cred != null ? cred.isConnected() : true;
                                    }
                                    catch (LockBoxException ex) {
                                        logger.error(
                                                "Failed to get lockbox entry for array "
                                                        + commInfo.getConnectionIP());
                                        return false;
                                    }
                                });

                // The messages are built before the success check, so the failure path and the
                // partial-success path share them. Example: array A answers 401, B answers 500
                // "timeout", and no array accepted the user. The list then holds an ERROR for bad
                // credentials and a WARNING for B, so worstLevel is ERROR and the login fails with
                // 401.
                ExtendedErrorMessages extendedErrorMessages = buildErrorMessages(
                        validationResponse,
                        creds.getUserName());
                MessageLevel worstLevel = extendedErrorMessages.getWorstErrorLevel();
                // No array accepted the user. The status is 401 when any message is an ERROR (bad
                // credentials or a null response). Otherwise it is 503, because arrays failed only
                // for other reasons.
                if (validationResponse == null
                        || validationResponse.getArrayWwn2user().isEmpty()) {
                    entry.setResult("UNAUTHORIZED");

                    String unlocalizedError = "Failed to authorize user " + creds.getUserName()
                            + " on any configured arrays";
                    ExtendedErrorMessage authorizedError = new ExtendedErrorMessage(
                            unlocalizedError,
                            "Foundation.0048",
                            new Object[] { creds.getUserName() });
                    // Inserted at index 0 so that the summary comes first. worstLevel was computed
                    // earlier, so this message does not change the status.
                    extendedErrorMessages.addExtendedErrorMessage(0, authorizedError);
                    throw new BaseException(unlocalizedError,
                            worstLevel == MessageLevel.ERROR ? 401
                                    : 503)
                                            .setExtendedErrorMessages(extendedErrorMessages);
                }
                else if (worstLevel != MessageLevel.UNKNOWN) {
                    // Partial success: the login goes ahead, and the per-array warnings are
                    // attached to the response through ResponseMessages.
                    ResponseMessages.INSTANCE.addMessages(extendedErrorMessages);
                }
            }

            // Order matters inside this block. The session must be stored before
            // createDefaultSessionContext runs, because that method calls getAccessibleSystems and
            // checkIfValid. Both reject a token whose credentials or permissions are not stored
            // yet.
            synchronized (sessionsLock) {
                sessionToken = nextSessionToken(creds.getUserName());

                SessionData.Builder sessionData = new SessionData.Builder(sessionToken);
                // Save session data
                sessionData.credentials = new TPDSessionCredentials(creds.getUserName(), creds.getPassword(),
                        creds.getAdminLogin(), creds.getAuthMethod());
                // Must save a permission set per storage array
                sessionData.permissions = validationResponse != null ? validationResponse.getArrayWwn2user()
                        : Collections.EMPTY_MAP;
                sessionData.creationDate = Calendar.getInstance();

                // Latest session activity attributes
                sessionData.clientIP = clientIp;
                // Save session language
                sessionData.sessionLocale = new SessionLocale(acceptable);
                getLogicData().addSession(sessionToken, sessionData.build());
                // The start date is the inactivity timer that checkIfValid resets on each renewed
                // call.
                getLogicData().setStartDate(sessionToken, Calendar.getInstance());

                // For non-admin logins, the selected systems start out as every system the new
                // token has permission on.
                SessionContextV1 context = createDefaultSessionContext(
                        sessionToken,
                        successfulLoginWasLocalAdmin,
                        clientIp);
                context.setSessionTimeout(creds.getSessionTimeout());
                context.setIsInternal(creds.isInternal());
                getLogicData().setSessionContext(sessionToken, context);
            }

            // Report per-array validation failures in a scheduled background job.
            if (validationResponse != null) {
                // Runs once through the job scheduler with delay argument 10. The login returns
                // its token without waiting for the failure activities.
                SendLoginActivities task = new SendLoginActivities(
                        reqBaseURI,
                        sessionToken,
                        creds.getUserName(),
                        validationResponse);
                TPDJobScheduler.getInstance().scheduleOnce(task, 10);
            }

            entry.setUserSession(sessionToken);
            return sessionToken;
        }
        catch (Exception ex) {
            // A rejected user stays recorded as UNAUTHORIZED.
            if (!"UNAUTHORIZED".equals(entry.getResult())) {
                entry.setResult("FAILURE");
            }
            entry.setMsg(ex.getMessage());
            throw ex;
        }
        finally {
            entry.setUserSession(sessionToken);
            AuditLogger.log(reqBaseURI, sessionToken, entry);
        }
    }

    /**
     * SP login path. Service and system accounts must connect from loopback. Non-clone logins are
     * checked by authenticateSPUser. Permissions are the mapped array users plus one entry for the
     * service processor itself. Any BaseException, including the 403 loopback errors, is rethrown
     * as 401 ServiceSupport.2024 with the original message and audited as UNAUTHORIZED.
     */
    public String createNewSPSession(
            URI reqBaseURI,
            SessionCredentialsSetV1 creds,
            List<Locale> acceptable,
            String clientIp,
            boolean doClone)
            throws BaseException {
        String credsUser = creds.getUserName();
        AuditEntry entry = new AuditEntry(
                "n/a",
                clientIp,
                creds.getUserName(),
                null,
                "CREATE",
                "SPUserSession",
                "Session Action",
                credsUser,
                "SUCCESS",
                "Login" + (creds.getPurpose() != null ? " for " + creds.getPurpose() : ""),
                "INFO");
        String sessionToken = null;

        Map<String, TPDArrayUser> uid2user = new HashMap<>();
        boolean hasPermissions = false;

        try {
            TPDUserValidateResponse validationResponse = null;

            // Check for spservice user
            if (credsUser.equals(SPUsers.SPSERVICE.getName()) || credsUser.equals("system")) { //$NON-NLS-1$
                // getByName accepts both literal addresses and host names. A name that cannot be
                // resolved fails the login.
                InetAddress inetAddr = null;
                try {
                    inetAddr = InetAddress.getByName(clientIp);
                }
                catch (UnknownHostException e) {
                    throw new BaseException("Cannot resolve remote host : " + clientIp,
                            403)
                                    .setExtendedErrorMessage("ServiceSupport.remote.Error.resolvinghostname",
                                            new String[0]);
                }

                if (inetAddr == null || !inetAddr.isLoopbackAddress()) {
                    // Only local calls are allowed
                    throw new BaseException("Unauthorized action from remote client " + clientIp,
                            403)
                                    .setExtendedErrorMessage("ServiceSupport.00032", new String[] { clientIp });
                }
            }

            // Wait if spservice password reset is in progress.
            if (credsUser.equals(SPUsers.SPSERVICE.getName())) {
                // The wait is bounded to at most three one-second sleeps while the lock file
                // exists. After that, authentication proceeds whether or not the file is gone.
                File serviceuserLockFile = new File("/sp/tmp/serviceUserLock");
                for (int waitCounter = 0; serviceuserLockFile.exists() && waitCounter < 3; waitCounter++) {
                    try {
                        Thread.sleep(1 * 1000);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }

            // Authenticate sp user
            if (!doClone) {
                try {
                    authenticateSPUser(credsUser, creds.getPassword());
                }
                catch (BaseException e) {
                    String errMsg = "Invalid SP user (" + credsUser + ") or password."; //$NON-NLS-1$
                    // For this one named SP user, the real cause from authenticateSPUser is passed
                    // on in the message. All other users get the generic text.
                    if (credsUser.equals(SPUsers.HPESUPPORT.getName())) {
                        // hpesupport gets the underlying failure message
                        errMsg = e.getMessage();
                    }
                    throw new BaseException(errMsg, 401)
                            .setExtendedErrorMessage("ServiceSupport.00029", new String[0]); //$NON-NLS-1$
                }
            }

            // The SP user is mapped to an array-side user whose lockbox credentials are used on
            // each array. The service account gets no array map and relies only on the service
            // processor entry added below.
            String ssuser = SPLockboxUtils.getMappedUser(credsUser);
            if (!credsUser.equals(SPUsers.SPSERVICE.getName())) {
                uid2user = buildUID2UserMap(ssuser);
                if (uid2user.size() > 0) {
                    hasPermissions = true;
                }
            }

            // Add the service processor uid to the uid2user map
            String spuid = TPDBaseObject.getServiceProcessorUid();
            logger.info("Service Processor UID = " + spuid);
            // The service processor UID is stored with an empty TPDArrayUser. That entry alone is
            // enough to mark the session as having permissions.
            if (spuid != null) {
                uid2user.put(spuid, new TPDArrayUser());
                hasPermissions = true;
            }

            synchronized (sessionsLock) {
                sessionToken = nextSessionToken(credsUser);

                SessionData.Builder sessionData = new SessionData.Builder(sessionToken);
                // Save session data
                sessionData.credentials = new TPDSessionCredentials(creds.getUserName(), creds.getPassword(),
                        creds.getAdminLogin(), creds.getAuthMethod());

                // Must save a permission set per storage array
                if (hasPermissions) {
                    // When there are no permissions, the builder keeps its default permission
                    // value.
                    sessionData.permissions = uid2user;
                }
                sessionData.creationDate = Calendar.getInstance();

                // Latest session activity attributes
                sessionData.clientIP = clientIp;
                // Save session language
                sessionData.sessionLocale = new SessionLocale(acceptable);
                getLogicData().addSession(sessionToken, sessionData.build());
                getLogicData().setStartDate(sessionToken, Calendar.getInstance());

                // isLocalAdmin is always passed as true here, so every SP context is flagged local
                // admin. Selected systems are filled only when hasPermissions is true.
                SessionContextV1 context = createDefaultSPSessionContext(sessionToken, true, hasPermissions);
                context.setSessionTimeout(creds.getSessionTimeout());
                context.setIsInternal(creds.isInternal());
                getLogicData().setSessionContext(sessionToken, context);
                // The UID map is set on the context object after it has been passed to
                // setSessionContext.
                context.setUID2MappedCred(uid2user);
            }

            entry.setUserSession(sessionToken);
            return sessionToken;
        }
        catch (BaseException e) {
            entry.setResult("UNAUTHORIZED");
            String errMsg = e.getMessage();
            entry.setMsg(errMsg);
            throw new BaseException(errMsg, 401)
                    .setExtendedErrorMessage("ServiceSupport.2024", new String[] { credsUser }); //$NON-NLS-1$
        }
        finally {
            entry.setUserSession(sessionToken);
            AuditLogger.log(reqBaseURI, sessionToken, entry);
        }
    }

    /**
     * Only applies on SP, and only the admin, hpepartner and hpesupport users get mapped
     * permissions. When they have any, systemWWN is added to the caller's session and to every
     * other session. Sessions of the same user reuse the caller's map. Other sessions rebuild
     * their own map from their own mapped user. The request cache is flushed every time on SP,
     * even when nothing changed.
     */
    @Override
    public void refreshPermissions(URI reqBaseURI, String sessionToken, String systemWWN) throws BaseException {
        // When not running on an SP this method does nothing at all, not even the cache flush.
        if (TPDSPPlatform.isRunningOnSP()) {
            SessionCredentialsV1 creds = getCredentials(sessionToken);
            String credsUser = creds.getUserName();
            boolean hasPermissions = false;
            Map<String, TPDArrayUser> uid2user = null;
            String ssuser = null;
            // Only mapped SP users get array permissions
            if (credsUser.equals(SPUsers.ADMIN.getName()) ||
                    credsUser.equals(SPUsers.HPEPARTNER.getName()) ||
                    credsUser.equals(SPUsers.HPESUPPORT.getName())) {
                ssuser = SPLockboxUtils.getMappedUser(credsUser);
                if (ssuser != null) {
                    // A null mapped user leaves hasPermissions false, so nothing is added anywhere
                    // and only the cache is flushed.
                    uid2user = buildUID2UserMap(ssuser);
                    if (uid2user != null && uid2user.size() > 0) {
                        hasPermissions = true;
                    }
                }
                else {
                    logger.error("Missing mapped user for " + credsUser);
                }
            }
            if (hasPermissions) {
                // Save session data
                // Must save a permission set per storage array
                addSystemToSessions(sessionToken, systemWWN, uid2user);

                // Per-call caches. Each session user is mapped once, and each mapped user's array
                // map is built once. Example: three sessions of user X and two of user Y cause two
                // lockbox mapping lookups and at most two buildUID2UserMap calls.
                Map<String, Map<String, TPDArrayUser>> uid2UserCache = new HashMap<String, Map<String, TPDArrayUser>>();
                Map<String, String> mapUserCache = new HashMap<String, String>();
                // add the system to other SSs
                for (String otherSession : getLogicData().getCredentials().keySet()) {
                    // if the user is the same put the uid2user in the session
                    String sessionUser = getCredentials(otherSession).getUserName();
                    // The caller's own session fails this test. It is handled below through its
                    // mapped user, with a map taken from the cache or rebuilt.
                    if (credsUser.equals(sessionUser) && !sessionToken.equals(otherSession)) {
                        addSystemToSessions(otherSession, systemWWN, uid2user);
                        continue;
                    }

                    // get the mapped user (from cache if it exists)
                    String mapuser;
                    if (mapUserCache.containsKey(sessionUser)) {
                        mapuser = mapUserCache.get(sessionUser);
                    }
                    else {
                        mapuser = SPLockboxUtils.getMappedUser(sessionUser);
                        mapUserCache.put(sessionUser, mapuser);
                    }
                    // Sessions whose user has no mapping are left unchanged.
                    if (mapuser != null) {
                        Map<String, TPDArrayUser> uid2user_other;
                        if (uid2UserCache.containsKey(mapuser)) {
                            uid2user_other = uid2UserCache.get(mapuser);
                        }
                        else {
                            uid2user_other = buildUID2UserMap(mapuser);
                            uid2UserCache.put(mapuser, uid2user_other);
                        }
                        addSystemToSessions(otherSession, systemWWN, uid2user_other);
                    }
                }
            }

            // Flushed after the permission changes so that cached request results are computed
            // again.
            RequestCache.INSTANCE.flushCache();
        }
    }

    /**
     * The user mapped on systemWWN, if any, is added as its permission. The system is added to both
     * the available and selected sets, and the UID map is replaced.
     */
    private void addSystemToSessions(String sessionToken, String systemWWN, Map<String, TPDArrayUser> uid2user)
            throws BaseException {
        // Only the entry keyed by systemWWN becomes a permission. A map without that key adds no
        // permission, but the system is still added to both sets.
        SessionLogicData session = getLogicData();
        SessionContextV1 sessContext = session.getSessionContext(sessionToken);
        for (String key : uid2user.keySet()) {
            if (key.equals(systemWWN)) {
                session.addPermissions(sessionToken, systemWWN,
                        uid2user.get(key));
            }
        }

        // Update the new SP session context with NEW selected system and
        // actual uid2mappedcred
        Set<String> availableSys = sessContext.getAvailableSystems();
        availableSys.add(systemWWN);
        sessContext.setAvailableSystems(availableSys);
        Set<String> selectedSys = sessContext.getSelectedSystems();
        selectedSys.add(systemWWN);
        sessContext.setSelectedSystems(selectedSys);
        sessContext.setUID2MappedCred(uid2user);
        session.setSessionContext(sessionToken, sessContext);
    }

    /**
     * Checks SP credentials. Listed SP users are compared with a lockbox crypt string of the form
     * $id$salt$hash, either through an auth server or by hashing locally. The name "system" is
     * compared with the internal local admin password, and every other name fails.
     */
    private void authenticateSPUser(String username, String password) throws BaseException {
        String errMsg = "wrong username/password";
        if (SPUsers.contains(username)) {
            // First fetch the credentials from LockBox
            String persistedPwd = SPLockboxUtils.getSPCredentialsFromLockBox(username);
            if (persistedPwd == null) {
                throw new BaseException("Credentials doesn't exist for : " + username); //$NON-NLS-1$
            }

            // Check for AuthServer based authentication first. AuthServer auth flag is 100.
            int encryptIdEndIndex = StringUtils.ordinalIndexOf(persistedPwd, "$", 2);
            String id = persistedPwd.substring(1, encryptIdEndIndex);
            if (id.equals("100")) {
                // Auth-server check. It reads the local host name from the hostname command, logs
                // in with it, validates the user and password, and logs out in finally when a
                // socket was opened. Any failure becomes one BaseException carrying the cause
                // message.
                Runtime r = Runtime.getRuntime();
                String hostname = "";
                SSLSocket sock = null;
                try {
                    // Get the hostname of current SP
                    final Process p = r.exec("hostname");
                    p.waitFor();
                    BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    hostname = br.readLine().trim();
                    br.close();

                    // AuthLogin
                    sock = AuthServUtils.authLogin(hostname);

                    // Now AuthValidateCreds
                    AuthServUtils.validateCred(sock, username, password);
                }
                catch (IOException | InterruptedException | BaseException e) {
                    logger.error("Failed to Authenticate against AuthServer. Cause: " + e.getMessage());
                    throw new BaseException("Failed to Authenticate against AuthServer. " + e.getMessage());
                }
                finally {
                    // Close the socket
                    try {
                        if (sock != null) {
                            AuthServUtils.authLogout(sock);
                        }
                    }
                    catch (BaseException e) {
                        // ignore exception while logout
                    }
                }
                return;
            }

            // local authentication (when lockbox creds are encrypted)
            // Include the salt and encryption type also
            int passwordStartIndex = StringUtils.ordinalIndexOf(persistedPwd, "$", 3);
            String encryptionPlusSalt = persistedPwd.substring(0, passwordStartIndex);

            // Now run passwd's encryption utility to encrypt the input password with the stored encryption type and salt
            String formattedPassword = Crypt.crypt(password, encryptionPlusSalt);

            // Compare both passwords
            if (!formattedPassword.equals(persistedPwd)) {
                throw new BaseException(errMsg);
            }
            else {
                // Update the password at the backend.
                if (persistedPwd.split("\\$")[1].equals("1")) {
                    SPLockboxUtils.saveSPCredentialsInLockBox(username, password);
                }
                return;
            }
        }
        else if (username.equals("system")) { //$NON-NLS-1$
            // match with internal local admin password
            if (password.equals(SessionCommunicator.getInternalLocalAmdinPwd())) {
                return;
            }
            else {
                throw new BaseException(errMsg);
            }
        }
        else {
            throw new BaseException(errMsg);
        }
    }

    /**
     * Build a map of UID and mapped credentials for all connect/configured array.
     */
    private Map<String, TPDArrayUser> buildUID2UserMap(String ssuser) throws BaseException {
        // Looks up the mapped user's credentials for every array the manager knows, not only
        // connected ones. Arrays without credentials are skipped with a fatal log. Each array
        // makes its own validateUser call across the filtered connections, and only the entry for
        // this array's UID is kept from the result.
        IList<TPDStorageArray> arrayList = TPDApi.getInstance().getArrayManager().getAllArrays();
        TPDUserValidateResponse validationRes = null;
        Map<String, TPDArrayUser> uid2user = new HashMap<>();

        for (TPDStorageArray array : arrayList) {
            SPTPDTrustedCredentials sscred = SPLockboxUtils.getArrayCredentialsFromLockBox(ssuser,
                    array.getIpAddress());
            if (sscred == null) {
                logger.fatal("Failed to retrieve credentials for " +
                                array.getIpAddress() +
                                ". Hence cannot provide corresponding System view access");
                continue;
            }
            String arrayUID = array.getArrayUID();

            // execute validateuser on the TPDApi
            validationRes = TPDConnectUtil.validateUser(
                    sscred.getUserName(),
                    sscred.getPassword(),
                    TPDAuthenticationMethod.CLEAR,
                    (commInfo) -> {
                        try {
                            TPDTrustedCredentials cred = CredentialUtils.getFromLockBoxByIP(commInfo
                                    .getConnectionIP());
                            return (cred != null && cred.isConnected());
                        }
                        catch (LockBoxException ex) {
                            logger.error(
                                    "Failed to get lockbox entry for array "
                                            + commInfo.getConnectionIP());
                            return false;
                        }
                    });

            // If validation gave nothing for this array, a bare user with the stored name,
            // password and CLEAR auth is kept instead, so the array still appears in the map.
            TPDArrayUser user = validationRes != null ? validationRes.getArrayWwn2user().get(arrayUID)
                    : null;
            if (user == null) {
                user = new TPDArrayUser();
                user.setName(sscred.getUserName());
                user.setPassword(sscred.getPassword());
                user.setAuthMethod(TPDAuthenticationMethod.CLEAR);
                logger.debug("re-add TPD Array user");
            }
            uid2user.put(arrayUID, user);
        }
        return uid2user;
    }



    /**
     * Turns a validation response into user-facing messages. A null response gives a single ERROR.
     * Otherwise, 401 results give an ERROR only when no array accepted the user, and every other
     * failure text gives one WARNING listing the IPs that returned it.
     */
    private ExtendedErrorMessages buildErrorMessages(
            TPDUserValidateResponse validationResponse,
            String userName) {
        ExtendedErrorMessages extendedErrorMessages = new ExtendedErrorMessages();
        if (validationResponse == null) {
            extendedErrorMessages.addExtendedErrorMessage(
                    "Failed to authorize user '" + userName
                            + "'.  No active connections to StoreServ(s) detected.",
                    MessageLevel.ERROR,
                    "Foundation.0064",
                    new Object[] { userName });
        }
        else {
            Map<String, Pair<Integer, String>> ip2errors = validationResponse.getArrayIp2error();
            Set<Integer> errors = new HashSet<>();
            for (Pair<Integer, String> pair : ip2errors.values()) {
                errors.add(pair.getLeft());
            }
            if (errors.contains(401)
                    && validationResponse.getArrayWwn2user().isEmpty()) {
                extendedErrorMessages.addExtendedErrorMessage(
                        "Invalid user '" + userName + "' or password",
                        MessageLevel.ERROR,
                        "Foundation.0001",
                        new Object[] { userName });
            }

            // When 401 is the only status, there are no other failures to group. Example: {A:401,
            // B:401} returns just the ERROR, or an empty list if some array accepted the user.
            if (errors.size() == 1 && errors.contains(401)) {
                return extendedErrorMessages;
            }

            // group the array IPs by the error returned.
            Multimap<String, String> multimap = HashMultimap.create();
            for (Entry<String, Pair<Integer, String>> entry : ip2errors.entrySet()) {
                if (entry.getValue().getLeft() == 401) {
                    continue;
                }

                multimap.put(entry.getValue().getRight(), entry.getKey());
            }

            for (String error : multimap.keySet()) {
                Collection<String> arrayIPs = multimap.get(error);
                String arrayIpList = TPDStringUtil.getCSVString(arrayIPs);
                extendedErrorMessages.addExtendedErrorMessage(
                        "Unable to authenticate user on arrays" + arrayIpList + "  (" + error + ") ",
                        MessageLevel.WARNING,
                        "Foundation.0042",
                        new Object[] { arrayIpList, error });
                logger.errorf("Could not validate user %s on array(s) %s, because of error %s",
                        userName, arrayIpList,
                        error);
            }
        }
        return extendedErrorMessages;
    }

    /**
     * Create a session context with default parameters.
     */
    protected SessionContextV1 createDefaultSessionContext(String sessionToken, boolean isLocalAdmin, String clientIp)
            throws BaseException {
        SessionContextV1 context = new SessionContextWrapperV1();
        // The context id comes from SessionLogicData and is separate from the token.
        String id = getLogicData().nextSessionId();
        context.setId(id);

        if (!isLocalAdmin) {
            context.setSelectedSystems(new HashSet<String>(getAccessibleSystems(sessionToken, false)));
        }
        else {
            context.setIsLocalAdmin(true);
        }

        return context;
    }

    /**
     * Create a session context with default parameters for an SP session.
     */
    protected SessionContextV1 createDefaultSPSessionContext(String sessionToken, boolean isLocalAdmin,
            boolean hasPermissions) throws BaseException {
        // The two flags are set independently. Selected systems are filled only with permissions,
        // and the check goes through getAccessibleSystems, so the session must be stored first.
        SessionContextV1 context = new SessionContextWrapperV1();
        String id = getLogicData().nextSessionId();
        context.setId(id);

        if (isLocalAdmin) {
            context.setIsLocalAdmin(true);
        }
        else {
            context.setIsLocalAdmin(false);
        }
        if (hasPermissions) {
            context.setSelectedSystems(new HashSet<String>(getAccessibleSystems(sessionToken, false)));
        }
        return context;
    }

    @Override
    public void remove(URI reqBaseURI, String sessionToken) throws BaseException {
        // Removal holds sessionsLock so it cannot interleave with session creation. "Logout" is
        // passed as the reason.
        synchronized (sessionsLock) {
            getLogicData().removeSession(sessionToken, "Logout");
        }
    }

    @Override
    public List<SessionInfoV1> getSessionInfo(URI reqBaseUri, String sessionToken)
            throws BaseException {
        // Listing sessions is limited to the local admin. The caller's own timer is renewed before
        // the list is returned.
        if (!getLogicData().isLocalAdmin(sessionToken)) {
            throw new BaseException(
                    "Only authorized for local user", 403)
                            .setExtendedErrorMessage("Foundation.0020", new String[] { SecurityConfig.getLocalAdminName() });
        }
        getLogicData().setStartDate(sessionToken, Calendar.getInstance());
        return getLogicData().getSessionInfo();
    }

    @Override
    public SessionInfoV1 getSessionInfo(URI baseUri, String sessionToken, String sessionId)
            throws BaseException {
        // Same local-admin restriction and timer renewal as the list form, but for a single
        // session id.
        if (!getLogicData().isLocalAdmin(sessionToken)) {
            throw new BaseException(
                    "Only authorized for local user",
                    403)
                            .setExtendedErrorMessage("Foundation.0020", new String[] { SecurityConfig.getLocalAdminName() });
        }
        getLogicData().setStartDate(sessionToken, Calendar.getInstance());
        return getLogicData().getSessionInfo(sessionId);
    }

    @Override
    public void trustedCredentialConnected(String systemWWN) throws BaseException {
        // Called when an array's trusted credentials connect. Each stored session tries to gain a
        // user on that array. Local admin sessions get one only on an SP, through their mapped
        // account. Other sessions validate their own stored credentials with CLEAR auth.
        Map<String, TPDSessionCredentials> creds = getLogicData().getCredentials();
        for (Entry<String, TPDSessionCredentials> credsEntry : creds.entrySet()) {
            SessionContextV1 sessionContext = null;
            try {
                sessionContext = getSessionContext(credsEntry.getKey());
            }
            catch (BaseException ex) {
                // Sessions whose context can no longer be read are skipped. A debug line is logged
                // only when the error is not Foundation.0004.
                if (!"Foundation.0004".equals(ex.getExtendedErrorMessage().getMessageId())) {
                    logger.debug("Could not connect system " + systemWWN + " to session " + credsEntry.getKey()); //$NON-NLS-1$ //$NON-NLS-2$
                }
                continue;
            }

            if (sessionContext == null) {
                throw new IllegalStateException("Session context for a valid sessionToken may not be null");
            }
            
            TPDArrayUser user = null;
            if (sessionContext.isLocalAdmin()) {
                if (TPDSPPlatform.isRunningOnSP() ) {
                    user = buildUID2User(systemWWN, credsEntry.getValue().getUsername());
                    if (user != null) {
                        // attempt to validate the user
                        int retryCnt = 5;
                        boolean onError = false;
                        do {
                            try {
                                // we really need to do a brand new validate here so that we can get the perms of the mapped user
                                user = TPDConnectUtil.validateUser(systemWWN, user.getName(), user.getPassword(),
                                        TPDAuthenticationMethod.CLEAR);
                                onError = false;
                            }
                            catch (TPDException e) {
                                retryCnt--;
                                onError = checkTempErrorAndPause(e.getMessage());
                                logger.debug(e.getMessage());
                            }
                        } while ((retryCnt > 0) && (onError));
                        // After a non-temporary error the loop stops with onError false. user
                        // still holds the lockbox-built entry from buildUID2User, and that entry
                        // is added below.
                        if (onError) {
                            logger.warn("Permission for user account not set.");
                        }

                    }
                }
            }
            else {
                try {
                    user = TPDConnectUtil.validateUser(systemWWN, credsEntry.getValue().getUsername(), credsEntry
                            .getValue().getPassword(), TPDAuthenticationMethod.CLEAR);

                }
                catch (TPDException e) {
                    // permissions are not set when validation fails so not adding to session
                }
            }

            // On the non-local-admin path a validation failure leaves user null, so no permission
            // is added for that session.
            if (user != null) {
                getLogicData().addPermissions(credsEntry.getKey(), systemWWN, user);
            }

        }
    }

    /**
     * Recognizes two message texts as temporary. It sleeps five seconds before returning true, so
     * the caller can retry at once.
     */
    private boolean checkTempErrorAndPause(String message) {
        if (message.contains("Array OS version has changed")
                || message.contains("attempt to create a new socket was too recent")) {
            logger.warn("Waiting for connection to reset from OS version change");
            try {
                Thread.sleep(5000);
            }
            catch (InterruptedException e) {
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a user holding the mapped account's stored name and password for the array with this
     * WWN, without validating it. Returns null when the array, the mapping or the credentials are
     * missing.
     */
    private TPDArrayUser buildUID2User(String systemWWN, String user) throws BaseException {
        TPDArrayUser auReturn = null;
        TPDStorageArray array = TPDApi.getInstance().getArrayManager().getArray(systemWWN);
        if (array != null) {
            String ssuser = SPLockboxUtils.getMappedUser(user);
            if (ssuser != null) {
                SPTPDTrustedCredentials sscred = SPLockboxUtils.getArrayCredentialsFromLockBox(ssuser,
                        array.getIpAddress());
                if (sscred != null) {
                    auReturn = new TPDArrayUser();
                    auReturn.setName(sscred.getUserName());
                    auReturn.setPassword(sscred.getPassword());
                }
            }
        }
        return auReturn;
    }

    @Override
    public void trustedCredentialDisconnected(
            String systemWWN,
            String ipAddress,
            boolean removeFromSessionContexts,
            String reason)
            throws BaseException {

        // Removes this array from every session's permissions and gets back the affected user
        // names. The temporary connectors those users have to this array are then dropped.
        Set<String> usernames = getLogicData().removePermissionsForArray(systemWWN);
        if (!usernames.isEmpty()) {
            for (String username : usernames) {
                TPDApi.getInstance().removeTempConnectors(
                        username,
                        TPDCollectionUtil.createSet(systemWWN));
            }
        }

        if (removeFromSessionContexts) {
            // Contexts are changed only when the caller asks, and then always with notifications
            // on.
            getLogicData().removeArrayFromSessionContexts(systemWWN, ipAddress, true, reason);
        }
    }

    @Override
    public void checkIfValid(String sessionToken)
            throws BaseException {
        checkIfValid(sessionToken, true);
    }

    @Override
    @CacheResults
    public void checkIfValid(String sessionToken, boolean renewTimer)
            throws BaseException {
        if (TPDSPPlatform.isRunningOnSP()) {
            if (sessionToken == null || getLogicData().getCredentials(sessionToken) == null) {
                throw new BaseException("Invalid session token",
                        401)
                                .setExtendedErrorMessage(
                                        "Foundation.0002",
                                        new String[0]);
            }
        }
        else {
            if (!getLogicData().isLocalAdmin(sessionToken)) {
                if (sessionToken == null || !getLogicData().containsPermission(sessionToken)) {
                    throw new BaseException("Invalid session token",
                            401).setExtendedErrorMessage(
                                    "Foundation.0002", new String[0]);
                }
            }
        }

        if (renewTimer) {
            getLogicData().setStartDate(sessionToken, Calendar.getInstance());
        }
    }

    @Override
    public List<String> getAccessibleSystems(String sessionToken, boolean filterBySelected) throws BaseException {
        checkIfValid(sessionToken);

        List<String> WWNs = new ArrayList<String>();
        if ((TPDSPPlatform.isRunningOnSP() == false) && getLogicData().isLocalAdmin(sessionToken)) {
            WWNs.add("GLOBAL-ALL");
        }
        else {
            Map<String, TPDArrayUser> map = getLogicData().getPermissions(sessionToken);
            WWNs.addAll(map.keySet());

            Iterator<String> it = WWNs.iterator();
            // The filter flag is part of the loop condition, so when it is false the loop body
            // never runs.
            while (filterBySelected && it.hasNext()) {
                String wwn = it.next();
                if (!getLogicData().isPartOfSelectedSystems(sessionToken, wwn)) {
                    it.remove();
                }
            }
        }
        return WWNs;
    }

    @Override
    public void isSystemAccessible(String sessionToken, String systemWWN, boolean filterBySelected)
            throws BaseException {
        if ((TPDSPPlatform.isRunningOnSP() == false) && getLogicData().isLocalAdmin(sessionToken)) {
            throw new BaseException(
                    "Not authorized for local user",
                    403)
                            .setExtendedErrorMessage("Foundation.0019", new String[] { SecurityConfig.getLocalAdminName() });
        }

        checkIfValid(sessionToken);

        Map<String, TPDArrayUser> map = getLogicData().getPermissions(sessionToken);
        if (!map.containsKey(systemWWN)) {
            throw ErrorsUtil.reportSystemForbidden();
        }

        if (filterBySelected) {
            if (!getLogicData().isPartOfSelectedSystems(sessionToken, systemWWN)) {
                throw ErrorsUtil.reportSystemForbidden();
            }
        }
    }

    @Override
    public Map<String, Set<String>> getAccessibleDomains(String sessionToken) throws BaseException {
        if ((TPDSPPlatform.isRunningOnSP() == false) && getLogicData().isLocalAdmin(sessionToken)) {
            throw new BaseException("Not authorized for local user",
                    403)
                            .setExtendedErrorMessage("Foundation.0019", new String[] { SecurityConfig.getLocalAdminName() });
        }
        checkIfValid(sessionToken);
        Map<String, Set<String>> sys2domains = new HashMap<>();

        Map<String, TPDArrayUser> permissionsMap = getLogicData().getPermissions(sessionToken);
        if (permissionsMap == null) {
            return sys2domains;
        }
        for (Map.Entry<String, TPDArrayUser> entry : permissionsMap.entrySet()) {
            if (!getLogicData().isPartOfSelectedSystems(sessionToken, entry.getKey())) {
                continue;
            }
            List<TPDDomainPriv> privList = entry.getValue().getDomainPriv();
            if (privList == null) {
                continue;
            }

            Set<String> domains = new HashSet<>();
            // Maps this system's domain IDs to domain objects from the data store, to get their
            // names.
            Map<Long, TPDDomain> id2domain = getLogicData().getDataStore().mapById(TPDDomain.class, entry.getKey());
            for (TPDDomainPriv priv : privList) {
                long domainID = priv.getDomainID();
                if (domainID == 0L) {
                    domains.add("DOMAIN_###_NONE");
                    continue;
                }
                domains.add(id2domain.get(domainID).getName());
            }
            sys2domains.put(entry.getKey(), domains);
        }
        return sys2domains;
    }

    @Override
    public Set<String> getAccessibleDomains(String sessionToken, String systemWWN) throws BaseException {
        if ((TPDSPPlatform.isRunningOnSP() == false) && getLogicData().isLocalAdmin(sessionToken)) {
            throw new BaseException("Not authorized for local user",
                    403)
                            .setExtendedErrorMessage("Foundation.0019", new String[] { SecurityConfig.getLocalAdminName() });
        }
        checkIfValid(sessionToken);
        Set<String> domains = new HashSet<>();
        if (!getLogicData().isPartOfSelectedSystems(sessionToken, systemWWN)) {
            return domains;
        }

        TPDArrayUser userPermissions = getLogicData().getPermissions(sessionToken, systemWWN);
        if (userPermissions == null) {
            return domains;
        }
        List<TPDDomainPriv> privList = userPermissions.getDomainPriv();
        if (privList == null) {
            return domains;
        }

        Map<Long, TPDDomain> id2domain = getLogicData().getDataStore().mapById(TPDDomain.class, systemWWN);
        for (TPDDomainPriv priv : privList) {
            long domainID = priv.getDomainID();
            if (domainID == 0L) {
                domains.add("DOMAIN_###_NONE");
                continue;
            }

            if ((id2domain != null) && (id2domain.get(domainID) != null)) {
                domains.add(id2domain.get(domainID).getName());
            }
        }
        return domains;
    }

    /**
     * The token format comes from SessionLogicData. The method is protected, so subclasses may
     * override it.
     */
    protected String nextSessionToken(String userName) {
        return getLogicData().nextSessionToken(userName);
    }

    @Override
    public SessionContextV1 getSessionContext(String sessionToken) throws BaseException {
        checkIfValid(sessionToken, true);
        SessionContextV1 context = getLogicData().getSessionContext(sessionToken);

        if (context == null) {
            throw ErrorsUtil.makeObjectNotFound("session", sessionToken);
        }

        if (!context.isLocalAdmin() || TPDSPPlatform.isRunningOnSP()) {
            context.setAvailableSystems(new HashSet<String>(getAccessibleSystems(sessionToken, false)));

            SessionLocale locale = getLogicData().getSessionLocale(sessionToken);
            if (locale != null) {
                context.setLocale(locale.getLocale().toLanguageTag());
                context.setFormatLocale(locale.getFormatLocale().toLanguageTag());
            }
            else {
                context.setLocale("en-US");
                context.setFormatLocale("en-US");
            }
        }

        return context;
    }

    @Override
    public Calendar getCreationDate(String sessionToken) throws BaseException {
        Calendar date = getLogicData().getCreationDate(sessionToken);

        if (date != null) {
            return date;
        }

        throw ErrorsUtil.makeObjectNotFound("session.creationdate", sessionToken);
    }

    @Override
    public boolean updateSessionContext(String sessionToken, JsonActionParameters<SessionContextV1> params)
            throws BaseException {
        SessionContextWrapperV1 context = params.convert(SessionContextWrapperV1.class);

        if (context.getSelectedSystems() == null || context.getSelectedSystems().isEmpty()) {
            throw new BaseException("Must have at least one selected system", //$NON-NLS-1$
                    400)
                            .setExtendedErrorMessage("Foundation.0003", new String[0]);
        }

        for (String systemWWN : context.getSelectedSystems()) {
            isSystemAccessible(sessionToken, systemWWN, false);
        }

        return getLogicData().setSessionContext(sessionToken, context);
    }

    /**
     * Filter objects according to the accessible domains
     */
    private Collection<TPDBaseObject> filterByAccessibleDomains(
            String sessionToken,
            String systemWWN,
            List<TPDBaseObject> original)
            throws BaseException {
        if ((TPDSPPlatform.isRunningOnSP() == false) && getLogicData().isLocalAdmin(sessionToken)) {
            throw new BaseException("Not authorized for local user",
                    403)
                            .setExtendedErrorMessage("Foundation.0019", new String[] { SecurityConfig.getLocalAdminName() });
        }

        // Filters by the names from getAccessibleDomains, so an unselected system yields an empty
        // domain set.
        Set<String> domains = getAccessibleDomains(sessionToken, systemWWN);
        return DeviceFilterUtil.filterByDomain(original, domains);
    }

    @Override
    public void isDomainAccessible(String sessionToken, String systemWWN, String domainName) throws BaseException {
        if ((TPDSPPlatform.isRunningOnSP() == false) && getLogicData().isLocalAdmin(sessionToken)) {
            throw new BaseException("Not authorized for local user",
                    403)
                            .setExtendedErrorMessage("Foundation.0019", new String[] { SecurityConfig.getLocalAdminName() });
        }

        checkIfValid(sessionToken);
        if (!getLogicData().isPartOfSelectedSystems(sessionToken, systemWWN)) {
            throw ErrorsUtil.reportSystemForbidden();
        }
        TPDArrayUser userPermissions = getLogicData().getPermissions(sessionToken, systemWWN);
        if (userPermissions == null) {
            throw ErrorsUtil.reportDomainForbidden();
        }
        List<TPDDomainPriv> privList = userPermissions.getDomainPriv();
        if (privList == null) {
            throw ErrorsUtil.reportDomainForbidden();
        }

        long domainID;
        if (domainName == null) {
            domainID = 0L;
        }
        else {
            TPDStorageArray array = SystemUtil.getStorageArray(systemWWN);
            TPDBaseObject domainObj = getLogicData().getUserManager().getDomain(array, domainName);
            if (domainObj == null) {
                throw ErrorsUtil.reportDomainForbidden();
            }
            domainID = domainObj.getID();
        }

        for (TPDDomainPriv priv : privList) {
            long privDomainID = priv.getDomainID();
            if (privDomainID == domainID) {
                return;
            }
        }

        throw ErrorsUtil.reportDomainForbidden();
    }

    @Override
    public SessionLocale getAppLocale(List<Locale> acceptable) throws BaseException {
        return new SessionLocale(acceptable);
    }

    @Override
    public Set<String> getAuthorizedSystems(String sessionToken, String operationEnumName) throws BaseException {
        Set<String> authorizedSystems = new HashSet<>();
        if ((TPDSPPlatform.isRunningOnSP() == false) && getLogicData().isLocalAdmin(sessionToken)) {
            authorizedSystems.add("GLOBAL-ALL");
        }
        else {
            TPDOperation operation = findOperation(operationEnumName);
            List<String> systemWWNs = getAccessibleSystems(sessionToken, true);
            for (String systemWWN : systemWWNs) {
                try {
                    if (isOperationAuthorized(sessionToken, systemWWN, operation)) {
                        authorizedSystems.add(systemWWN);
                    }
                }
                catch (TPDConnectionShutdownException | TPDInvalidArrayStateException e) {
                    // skip systems that are shut down or in an invalid state
                }
            }
        }
        return authorizedSystems;
    }

    @Override
    public Set<String> getLicensedSelectedSystems(String sessionToken, String featureEnumName) throws BaseException {
        if ((TPDSPPlatform.isRunningOnSP() == false) && getLogicData().isLocalAdmin(sessionToken)) {
            throw new BaseException(
                    "Not authorized for local user",
                    403)
                            .setExtendedErrorMessage("Foundation.0019", new String[] { SecurityConfig.getLocalAdminName() });
        }
        TPDFeature feature = findFeature(featureEnumName);
        Set<String> licensedSystems = new HashSet<>();
        List<String> systemWWNs = getAccessibleSystems(sessionToken, true);
        for (String wwn : systemWWNs) {
            if (feature.isEnabled(wwn)) {
                licensedSystems.add(wwn);
            }
        }
        return licensedSystems;
    }

    @Override
    public Set<String> getAuthorizedDomains(String sessionToken, String systemWWN, String operationEnumName)
            throws BaseException {
        if ((TPDSPPlatform.isRunningOnSP() == false) && getLogicData().isLocalAdmin(sessionToken)) {
            throw new BaseException(
                    "Not authorized for local user",
                    403)
                            .setExtendedErrorMessage("Foundation.0019", new String[] { SecurityConfig.getLocalAdminName() });
        }
        TPDOperation operation = findOperation(operationEnumName);
        Set<String> authorizedDomains = new HashSet<>();
        Set<String> domainNames = getAccessibleDomains(sessionToken, systemWWN);
        for (String domainName : domainNames) {
            if (isOperationAuthorized(sessionToken, systemWWN, domainName, operation)) {
                authorizedDomains.add(domainName);
            }
        }
        return authorizedDomains;
    }

    /**
     * findByEnumConstantName returns UNKNOWN for a name that does not match; that result is turned
     * into a not-found error here.
     */
    private TPDOperation findOperation(String operationEnumName) throws BaseException {
        TPDOperation operation = TPDOperation.findByEnumConstantName(operationEnumName);
        if (operation == TPDOperation.UNKNOWN) {
            throw ErrorsUtil.makeObjectNotFound("operation", operationEnumName); //$NON-NLS-1$
        }
        return operation;
    }

    private TPDFeature findFeature(String featureEnumName) throws BaseException {
        TPDFeature feature = TPDFeature.findByEnumConstantName(featureEnumName);
        if (feature == TPDFeature.UNKNOWN) {
            throw ErrorsUtil.makeObjectNotFound("feature", featureEnumName); //$NON-NLS-1$
        }
        return feature;
    }

    private boolean isOperationAuthorized(String sessionToken, String systemWWN, TPDOperation operation)
            throws BaseException {
        if (!getLogicData().isPartOfSelectedSystems(sessionToken, systemWWN)) {
            return false;
        }
        TPDArrayUser arrayUser = getLogicData().getPermissions(sessionToken, systemWWN);
        if (arrayUser == null) {
            throw ErrorsUtil.reportSystemForbidden();
        }

        return TPDValidationUtil.isOperationAllowed(
                systemWWN,
                operation,
                -1L,
                arrayUser);
    }

    private boolean isOperationAuthorized(String sessionToken, String systemWWN, String domainName,
            TPDOperation operation) throws BaseException {
        if (!getLogicData().isPartOfSelectedSystems(sessionToken, systemWWN)) {
            return false;
        }
        TPDArrayUser arrayUser = getLogicData().getPermissions(sessionToken, systemWWN);
        if (arrayUser == null) {
            throw ErrorsUtil.reportSystemForbidden();
        }

        long domainID = getDomainID(systemWWN, domainName);

        return TPDValidationUtil.isOperationAllowed(systemWWN, operation, domainID, arrayUser);
    }

    private long getDomainID(String systemWWN, String domainName) throws BaseException {
        // No domain name, or the no-domain marker, maps to domain ID 0.
        if (null == domainName || "DOMAIN_###_NONE".equals(domainName)) {
            return 0L;
        }

        TPDStorageArray array = SystemUtil.getStorageArray(systemWWN);

        if (array == null) {
            throw ErrorsUtil.makeObjectNotFound("system", systemWWN);
        }

        TPDBaseObject domainObj = getLogicData().getUserManager().getDomain(array, domainName);

        if (domainObj == null) {
            throw ErrorsUtil.makeObjectNotFound("domain", domainName);
        }

        return domainObj.getID();
    }

    @Override
    public SessionCredentialsV1 getCredentials(String sessionToken) throws BaseException {
        TPDSessionCredentials creds = getLogicData().getCredentials(sessionToken);

        if (creds != null) {
            return new SessionCredentialsWrapperV1(
                    creds.getUsername(),
                    creds.getPassword(),
                    creds.isLocalAdmin(),
                    creds.getAuthMethod());
        }

        throw new BaseException("Invalid session token.  Can't get credentials from token",
                401)
                        .setExtendedErrorMessage("Foundation.0002", new String[0]);
    }

    @Override
    public boolean isLocalAdmin(String sessionToken) throws BaseException {
        return getLogicData().isLocalAdmin(sessionToken);
    }

    @Override
    public void removeArrayFromSessionContexts(
            String arrayUID,
            String ipAddress,
            boolean sendNotifications,
            String reason)
            throws BaseException {
        getLogicData().removeArrayFromSessionContexts(arrayUID, ipAddress, sendNotifications, reason);
    }

    @Override
    public void selectArrayInAllSessionContexts(String arrayUID, String ipAddress) {
        getLogicData().selectArrayInAllSessionContexts(this, arrayUID, ipAddress);
    }

    @Override
    public int getAccessibleSystemsCount(String sessionToken) {
        int sysCount = 0;
        try {
            if (TPDConnectUtil.hasActiveConnections()) {
                sysCount = getAccessibleSystems(sessionToken, true).size();
            }
        }
        catch (BaseException e) {
            // no big deal
        }

        return sysCount;
    }

    /**
     * Registered once with the TPD API from the constructor. Only userPasswordChanged and
     * userLoginFailed act; every other callback is empty.
     */
    private class ConnectionListener implements TPDConnectionListener {

        public ConnectionListener() {
        }

        @Override
        public void connected(String sysIpAddress, String arrayUID) {}

        @Override
        public void disconnected(String sysIpAddress, String arrayUID, boolean remote, String reason) {}

        @Override
        public void linkLost(String sysIpAddress, String arrayUID, String reason) {}

        @Override
        public void linkEstablished(String sysIpAddress, String arrayUID) {}

        @Override
        public void eventsLinkLost(String sysIpAddress, String arrayUID, String reason) {}

        @Override
        public void eventsLinkEstablished(String sysIpAddress, String arrayUID) {}

        @Override
        public void restartConnection(String sysIpAddress, String arrayUID, Object data) {}

        @Override
        public void shutdownConnection(String sysIpAddress, String arrayUID, Object data) {}

        @Override
        public void userPasswordChanged(String username, String newPassword) {
            try {
                getLogicData().updateUserPassword(username, newPassword);
            }
            catch (BaseException ex) {
                logger.error("Failed to update user password for " + username, ex);
            }
        }

        @Override
        public void userLoginFailed(String sysIpAddress, String arrayUID, String username) {
            // invalidate the sessions using the SS...
            try {
                // the user credentials for the sessions have changed
                // the sessions are no longer valid to the Array...
                getLogicData().removeArrayFromSessionContexts(
                        arrayUID,
                        sysIpAddress,
                        username,
                        true,
                        "Credentials no longer valid");
                getLogicData().removePermissionsForArray(arrayUID, username);

            }
            catch (BaseException ex) {
                logger.error("Failed to remove array " + sysIpAddress + " from sessions for user" + username, ex);
            }
        }

        @Override
        public void trustedCredentialFailed(String ip, String arrayuid, Object data) {}

    }

}
