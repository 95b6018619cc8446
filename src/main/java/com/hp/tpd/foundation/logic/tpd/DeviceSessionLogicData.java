/*
 * Keeps the state of logged-in user sessions in a process-wide in-memory store keyed by session
 * token, and logs out sessions whose idle time exceeds their timeout. The nested SessionDataStore
 * enum holds the token-to-SessionData map. Every change goes through its synchronized
 * modifySessionData, which hands a builder to a caller function and stores what that function
 * returns. Bulk operations iterate a snapshot of the keys and skip tokens removed in the meantime.
 * Idle start times live in a separate map that setStartDate fills, SessionTimeoutJob scans and
 * removeSession clears. Array selection changes and removals collect ChangedSession records and
 * post them to the GUI as application tasks on a separate thread.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.audit.server.AuditLogWriter;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.SessionLogic;
import com.hp.tpd.foundation.web.util.InbandRestRequestUtil;
import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionInfoV1;
import com.hp.tpd.foundation.web.v1.wrappers.session.SessionContextWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.session.SessionInfoWrapperV1;
import com.hp.tpd.notification.intercomm.AlertCommunicator;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.CredentialUtils;
import com.hp.tpd.share.ErrorsUtil;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.chrp.errors.MessageRegistryStore;
import com.hp.tpd.share.dates.LocalizedCalendar;
import com.hp.tpd.share.locale.SessionLocale;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.logic.module.ApiVersion;
import com.hp.tpd.share.resteasy.filters.ClientSessionDataStore;
import com.hp.tpd.share.security.SecurityConfig;
import com.hp.tpd.share.web.cache.RequestCache;
import com.hp.tpd.share.web.wrappers.util.WrapperUtil;
import com.tpd.inform.api.TPDApi;
import com.tpd.inform.api.TPDUserManagerIfc;
import com.tpd.inform.api.direct.TPDSessionCredentials;
import com.tpd.inform.comm.tcl.tracker.TPDTclDataTrackerFactory;
import com.tpd.inform.comm.tcl.tracker.TPDTclLoggedInUserTracker;
import com.tpd.inform.comm.tcl.tracker.TPDUserSessionDataTracker;
import com.tpd.inform.data.comm.TPDTrustedCredentials;
import com.tpd.inform.data.event.TPDApplicationAlertType;
import com.tpd.inform.data.task.TPDTaskState;
import com.tpd.inform.data.task.TPDTaskType;
import com.tpd.inform.data.user.TPDArrayUser;
import com.tpd.inform.datastore.HPPersistentMap;
import com.tpd.inform.datastore.PerRequestCache;
import com.tpd.inform.datastore.TPDDataStore;
import com.tpd.inform.datastore.TPDDataStoreInterface;
import com.tpd.inform.util.TPDJobScheduler;
import com.tpd.inform.util.TPDPeriodicJob;
import com.tpd.inform.util.TPDSPPlatform;
import com.tpd.inform.util.TPDThreadContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class DeviceSessionLogicData implements SessionLogicData
{

    /**
     * The unit comes from SessionTimeoutJob.getIntervalUnits, so 30 means 30 seconds. Timeouts are
     * measured in whole minutes, so a session can outlive its limit by up to one period before it
     * is removed.
     */
    private static final int TIMEOUT_THREAD_PERIOD = 30; // session timeout
                                                         // watcher thread
                                                         // period

    private static Logger logger = Logger.getLogger(DeviceSessionLogicData.class);

    /**
     * Idle start time per token, kept apart from SessionData. The timeout job looks only at tokens
     * that have an entry here, so a session added without a setStartDate call is never expired by
     * it.
     */
    private final Map<String, Calendar> sessionStartDates = new ConcurrentHashMap<>();

    private TPDDataStoreInterface dataStore = null;

    private Thread thread = null;

    private TPDUserManagerIfc userManager = null;

    /**
     * A static counter shared by all instances. incrementAndGet returns the new value, so the
     * first id handed out is 1.
     */
    private static final AtomicLong nextSessionId = new AtomicLong(0);

    /**
     * Class to coordinate concurrent updates to session data
     */
    enum SessionDataStore
    {

        INSTANCE;

        /**
         * Each write replaces this field with the map returned by plus or minus while holding the
         * enum's monitor. The unsynchronized readers call valAt, containsKey and count on
         * whichever map they read.
         */
        private HPPersistentMap<String, SessionData> sessionDataMap = HPPersistentMap.EMPTY;

        /**
         * Returns the data from before the change, not the new data. For an unknown token the
         * function receives a fresh builder, and callers test builder.sessionToken for null to
         * recognise that case. A null result leaves the map untouched, so a session removed since
         * a key snapshot is not recreated. The method is synchronized so that two
         * read-modify-write cycles cannot interleave and lose an update.
         */
        public synchronized SessionData modifySessionData(String sessionToken, Function<SessionData.Builder, SessionData> updateFunction)
                throws BaseException
        {
            // A null token is reported as forbidden before any lookup. This differs from an
            // unknown token, which getSessionData reports as unauthorized.
            if (sessionToken == null)
            {
                throw ErrorsUtil.reportObjectForbidden();
            }

            SessionData oldData = sessionDataMap.valAt(sessionToken);

            SessionData.Builder builder = (oldData != null) ? oldData.buildFrom() : SessionData.Builder();

            SessionData newData = updateFunction.apply(builder);

            if (newData != null)
            {
                sessionDataMap = sessionDataMap.plus(sessionToken, newData);
            }
            else
            {
                logger.info(5, "modifySessionData apply function returned a null object for session " + sessionToken);
            }

            // The per-request cache entry for the token is invalidated even when the function
            // returned null and nothing was stored.
            PerRequestCache.invalidate("DeviceSessionLogicData." + sessionToken);

            return oldData;
        }

        /**
         * Not synchronized: it reads the current map directly. An unknown token throws
         * unauthorized, and the loops over key snapshots catch this to skip sessions that have
         * gone.
         */
        public SessionData getSessionData(String sessionToken) throws BaseException
        {
            if (sessionToken == null)
            {
                throw ErrorsUtil.reportObjectForbidden();
            }

            SessionData sessionData = sessionDataMap.valAt(sessionToken);

            if (sessionData != null)
            {
                return sessionData;
            }

            throw ErrorsUtil.reportUnauthorized();
        }

        /**
         * Shares the monitor with modifySessionData, so a removal cannot be overwritten by a
         * concurrent modify that read the old map.
         */
        public synchronized void removeSessionData(String sessionToken)
        {
            sessionDataMap = sessionDataMap.minus(sessionToken);

            PerRequestCache.invalidate("DeviceSessionLogicData." + sessionToken);
        }

        public boolean containsSession(String session)
        {
            return sessionDataMap.containsKey(session);
        }

        /**
         * Copies the keys into a new HashSet so callers can iterate while other threads add or
         * remove sessions. The snapshot may still contain tokens that are no longer present.
         */
        public synchronized Set<String> getSessionKeys()
        {
            HashSet<String> rtn = new HashSet<String>();
            sessionDataMap.forEachKey(rtn::add);
            return rtn;
        }

        public int getNumberOfSessions()
        {
            return sessionDataMap.count();
        }
    }

    /**
     * Each instance schedules its own timeout job. All instances share the single
     * SessionDataStore, but each one has its own sessionStartDates map.
     */
    protected DeviceSessionLogicData()
    {
        dataStore = TPDDataStore.getInstance();
        userManager = TPDApi.getInstance().getUserManager();
        startExpiryJob();
    }

    /**
     * The host name falls back to the raw IP address when the lockbox lookup throws. A
     * BaseException from creating the alert is rethrown unchecked through Guava's
     * Throwables.propagate.
     */
    public void sendSessionChangeAlert(ChangedSession changedSession, TPDApplicationAlertType alertType)
    {
        try
        {
            String hostName = changedSession.getIpAddress();
            try
            {
                TPDTrustedCredentials creds = CredentialUtils.getFromLockBoxByIP(changedSession.getIpAddress());
                hostName = creds.getHostName();
            }
            catch (Exception ex)
            {
                logger.warn(5,
                        "Unable to get array name from IP address (" + changedSession.getIpAddress() + ")");
            }

            AlertCommunicator.createApplicationAlert(changedSession.getSessionToken(), "GLOBAL-ALL",
                    alertType,
                    Arrays.asList(hostName));
        }
        catch (BaseException e)
        {
            Throwables.propagate(e);
        }
    }

    /**
     * Picks the message key, the English fallback wording and the task state from wasAdded. An
     * addition ends as COMPLETED; a removal ends as EXCEPTION and also passes the removal reason
     * as a second message argument. For example, a removal whose IP lookup fails produces the
     * fallback "Array <ip> removed from session".
     */
    public static void sendSessionChangeActivityToGui(ChangedSession changedSession, boolean wasAdded)
    {
        String text = wasAdded ? "added to" : "removed from";
        String localizationKey = wasAdded ? "Foundation.0061" : "Foundation.0062";
        String hostName = changedSession.getIpAddress();
        try
        {
            TPDTrustedCredentials creds = CredentialUtils.getFromLockBoxByIP(changedSession.getIpAddress());
            hostName = creds.getHostName();
        }
        catch (Exception ex)
        {
            logger.warn(5,
                    "Unable to get array name from IP address (" + changedSession.getIpAddress() + ")");
        }

        List<String> messageArgs = new ArrayList<>();
        messageArgs.add(hostName);
        if (!wasAdded) {
            messageArgs.add(changedSession.getReason());
        }

        // The message arguments are the host name, plus the reason on removal. The last argument
        // is English text built from the same host name.
        String localizedMessage = MessageRegistryStore.INSTANCE.getLocalizedMessage(ApiVersion.V1, changedSession.getLocale(),
                localizationKey,
                messageArgs, "Array " + hostName + " " + text + " session");

        sendSessionActivityToGui(changedSession, localizedMessage, wasAdded ? TPDTaskState.COMPLETED : TPDTaskState.EXCEPTION);
    }

    /**
     * Makes two in-band REST calls using the session's own token and locale. The first is a POST
     * that creates a one-step application task on GLOBAL-ALL, shown only to that session. The
     * second is a PUT to the Location of the new task that sets its state and detail message. The
     * method never throws: errors are logged, except BaseExceptions with message id
     * Foundation.0004 or Foundation.0002, which are dropped silently.
     */
    public static void sendSessionActivityToGui(ChangedSession changedSession, String localizedMessage, TPDTaskState taskState) {
        logger.debug("!!!!!!!!!!!!!!!!!!!!! session change activity: " + changedSession.toString());

        try {

            URI baseUri = new URI(ServerConfig.getUrlBase());
            String userName = SessionCommunicator.getSessionUserName(baseUri, changedSession.getSessionToken());
            // The local admin gets no login or logout task unless the code is running on the SP
            // platform.
            if (userName.equals(SecurityConfig.getLocalAdminName()) && !TPDSPPlatform.isRunningOnSP()) {
                return; // skip login/logout notifications for localadmin,
                        // does not apply to SP
            }

            // Create a new application task
            StringBuilder sb = new StringBuilder();
            sb.append(ServerConfig.getUrlBase()).append("/automation/REST/taskservice/systems/").append("GLOBAL-ALL")
                    .append("/applicationtasks");

            JSONObject body = new JSONObject();
            body.put("name", localizedMessage)
                    .put("type", TPDTaskType.USER_OPERATION.toString())
                    .put("hidden", false)
                    .put("user", userName)
                    .put("maxStep", 1)
                    .put("showOnlyToSession", true)
                    .put("sessionToken", changedSession.getSessionToken());

            Response response = InbandRestRequestUtil.post(sb.toString(), changedSession.getSessionToken(),
                    null, changedSession.getLocale(), body);
            // The PUT needs the URI of the task created by the POST, so these two calls must stay
            // in this order.
            String location = InbandRestRequestUtil.getLocation(response);

            // update the new task's state and detail message
            body = new JSONObject();
            body.put("taskState", WrapperUtil.getTaskState(taskState))
                    .put("detailMessage", localizedMessage);

            InbandRestRequestUtil.put(location, changedSession.getSessionToken(),
                    null, changedSession.getLocale(), body);

        } catch (BaseException ex) {
            // These two message ids are treated as expected outcomes and are not logged.
            if (ex.getExtendedErrorMessage() != null && ("Foundation.0004"
                    .equals(ex.getExtendedErrorMessage().getMessageId())
                    ||
                    "Foundation.0002"
                            .equals(ex.getExtendedErrorMessage().getMessageId()))) {
                // do nothing
            } else {
                logger.error("Failed to send activity notice to GUI", ex);
            }
        }
        catch (Exception ex) {
            logger.error("Failed to send activity notice to GUI", ex);
        }
    }

    protected void startExpiryJob()
    {
        TPDJobScheduler.getInstance().schedulePeriodic(new SessionTimeoutJob());
    }

    @Override
    public SessionData getSessionData(String sessionToken) throws BaseException
    {
        return SessionDataStore.INSTANCE.getSessionData(sessionToken);
    }

    @Override
    public void addSession(String sessionToken, SessionData sessionData) throws BaseException
    {
        // The function ignores the builder and stores sessionData as given, replacing any existing
        // entry for the token. No start date is recorded here, so timeout checking starts only
        // when setStartDate is called.
        SessionDataStore.INSTANCE.modifySessionData(sessionToken, (currentData) -> sessionData);

        TPDTclLoggedInUserTracker.INSTANCE.addLoggedInUser(sessionData.getCredentials());
    }

    @Override
    public Map<String, TPDSessionCredentials> getCredentials() throws BaseException
    {
        // Built from a key snapshot. Sessions removed during the loop are left out rather than
        // causing a failure.
        Map<String, TPDSessionCredentials> copy = new HashMap<String, TPDSessionCredentials>();
        for (String sessionToken : SessionDataStore.INSTANCE.getSessionKeys())
        {
            try
            {
                copy.put(sessionToken, getSessionData(sessionToken).credentials);
            }
            catch (BaseException ex)
            {
                // removed since the key snapshot
            }
        }
        return copy;
    }

    @Override
    public TPDSessionCredentials getCredentials(String sessionToken) throws BaseException
    {
        return getSessionData(sessionToken).credentials;
    }

    @Override
    public void removeSession(String sessionToken, String auditMessage) throws BaseException
    {
        // Both lookups run before anything is changed, so an unknown token throws unauthorized and
        // leaves the store, the start dates and the trackers untouched.
        boolean localAdmin = isLocalAdmin(sessionToken);

        SessionData data = getSessionData(sessionToken);

        String username = data.credentials.getUsername();

        // Captured before the removal, because the cleanup below needs the set of systems this
        // session had permissions on.
        Set<String> systemWWNs = (data.permissions != null) ? data.permissions.keySet() : Collections.emptySet();

        TPDSessionCredentials creds = getCredentials(sessionToken);

        // non-atomic modifications with method calls in middle below but don't
        // care because removing anyway, just don't re-use after invocation of
        // this
        SessionDataStore.INSTANCE.removeSessionData(sessionToken);

        sessionStartDates.remove(sessionToken);

        // The count is taken after the removal, so 0 means this was the user's last session. For
        // example, a user with two sessions who removes one still has 1, and the connector and
        // tracker cleanup is skipped.
        int numRemainingSessions = getNumSessions(username);

        if (username != null && numRemainingSessions == 0 && !localAdmin)
        {
            // Temporary connectors, per-array session users and the logged-in-user record are
            // cleared only for non-local-admin users with no sessions left.
            TPDApi.getInstance().removeTempConnectors(username, systemWWNs);
            for (String arrayUID : systemWWNs)
            {
                TPDUserSessionDataTracker userSessionTracker = TPDTclDataTrackerFactory
                        .getInstance().getUserSessionTracker(arrayUID);
                if (userSessionTracker != null)
                {
                    TPDSessionCredentials sessionCreds = new TPDSessionCredentials(
                            creds.getUsername(), creds.getPassword(),
                            creds.isLocalAdmin(), creds.getAuthMethod());
                    userSessionTracker.removeSessionArrayUser(sessionCreds);
                }
            }
            TPDTclLoggedInUserTracker.INSTANCE.removeLoggedInUser(creds);
        }

        try
        {
            // The object type becomes SPUserSession only for a local admin on the SP platform.
            // Every other case uses UserSession.
            String auditObjectType = TPDSPPlatform.isRunningOnSP() && localAdmin ? "SPUserSession" : "UserSession";
            // The client IP comes from the client session data of the current request, and is
            // "unknown" when that data is null.
            AuditEntry entry = new AuditEntry("n/a",
                    ClientSessionDataStore.INSTANCE.getSessionData() != null
                            ? ClientSessionDataStore.INSTANCE.getSessionData().getClientIp()
                            : "unknown",
                    username, sessionToken, "DELETE",
                    "UserSession", auditObjectType, sessionToken, "SUCCESS",
                    auditMessage, "INFO");
            AuditLogWriter.log(entry);
        }
        catch (BaseException ex)
        {
            // A failure to write the audit entry is logged, and the session stays removed.
            logger.error("Failed to write startup audit entry", ex);
        }

    }

    @Override
    public int getNumSessions(String username) throws BaseException
    {
        // A linear scan over a key snapshot that compares usernames with equals, so the match is
        // case-sensitive.
        int count = 0;
        for (String sessionToken : SessionDataStore.INSTANCE.getSessionKeys())
        {
            SessionData data;
            try
            {
                data = getSessionData(sessionToken);
            }
            catch (BaseException ex)
            {
                continue; // removed since the key snapshot
            }
            if (data.credentials.getUsername().equals(username))
            {
                count++;
            }
        }
        return count;
    }

    @Override
    public SessionContextV1 getSessionContext(String sessionToken) throws BaseException
    {
        SessionData sessionData = getSessionData(sessionToken);
        return sessionData.sessionContext;
    }

    @Override
    public boolean setSessionContext(String sessionToken, SessionContextV1 context) throws BaseException
    {

        // modifySessionData returns the data from before the change, so oldData holds the previous
        // context. An unknown token gets no entry and is reported as unauthorized.
        SessionData oldData = SessionDataStore.INSTANCE.modifySessionData(sessionToken,
                (builder) -> builder.sessionToken != null ? builder.setSessionContext(context).build() : null);
        if (oldData == null)
        {
            throw ErrorsUtil.reportUnauthorized();
        }

        SessionContextV1 previous = oldData.sessionContext;

        // Reports whether the selection changed. With no previous context the answer is always
        // true. For example, a previous selection of {A} and a new selection of {A, B} returns
        // true, while {A} and {A} returns false.
        if (previous == null || !previous.getSelectedSystems().equals(context.getSelectedSystems()))
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPartOfSelectedSystems(String sessionToken, String systemWWN) throws BaseException
    {
        SessionContextV1 context = getSessionContext(sessionToken);
        // A session without a context treats every system as selected.
        if (context == null)
        {
            return true;
        }
        Set<String> selected = context.getSelectedSystems();
        return selected.contains(systemWWN);
    }

    /**
     * Returns null when setStartDate has not been called for the token, for example for a clone.
     */
    private Calendar getStartDate(String sessionToken) throws BaseException
    {
        return sessionStartDates.get(sessionToken);
    }

    @Override
    public Calendar getCreationDate(String sessionToken) throws BaseException
    {
        return getSessionData(sessionToken).creationDate;
    }

    @Override
    public String getClientIP(String sessionToken) throws BaseException
    {
        return getSessionData(sessionToken).clientIP;
    }

    @Override
    public TPDDataStoreInterface getDataStore()
    {
        return dataStore;
    }

    @Override
    public Thread getThread()
    {
        return thread;
    }

    @Override
    public TPDUserManagerIfc getUserManager()
    {
        return userManager;
    }

    @Override
    public void addPermissions(String sessionToken, String systemWWN, TPDArrayUser user) throws BaseException
    {
        SessionDataStore.INSTANCE.modifySessionData(sessionToken, (builder) -> {
            // For an unknown token the function returns null, so nothing is stored and no
            // exception is raised. The permissions map of the builder is changed in place before
            // the build.
            if (builder != null && builder.sessionToken != null && builder.sessionToken.equals(sessionToken))
            {
                builder.permissions.put(systemWWN, user);
                return builder.build();
            }
            return null;
        });
    }

    @Override
    public Set<String> removePermissionsForArray(String systemWWN)
            throws BaseException
    {
        // A null WWN throws NullPointerException here. The overload below returns null in that
        // case instead.
        Preconditions.checkNotNull(systemWWN);
        // Collects the names of the array users that were removed, which are not necessarily the
        // session usernames.
        final Set<String> usernames = new HashSet<String>();
        for (String sessionToken : SessionDataStore.INSTANCE.getSessionKeys())
        {
            // Each session is changed in its own locked call, so the pass as a whole is not atomic
            // with respect to other writers.
            SessionDataStore.INSTANCE.modifySessionData(sessionToken, (builder) -> {
                if (builder != null && builder.sessionToken != null && builder.sessionToken.equals(sessionToken))
                {
                    // Local admin sessions keep their permissions on the array and are still
                    // rebuilt unchanged.
                    if (!builder.sessionContext.isLocalAdmin())
                    {
                        TPDArrayUser user = builder.permissions.remove(systemWWN);
                        if (user != null)
                        {
                            usernames.add(user.getName());
                        }
                    }
                    return builder.build();
                }

                return null;
            });
        }
        return usernames;
    }

    @Override
    public Set<String> removePermissionsForArray(String systemWWN,
            String username) throws BaseException
    {
        if (systemWWN == null)
        {
            return null;
        }
        final Set<String> usernames = new HashSet<String>();
        for (String sessionToken : SessionDataStore.INSTANCE.getSessionKeys())
        {
            SessionDataStore.INSTANCE.modifySessionData(sessionToken, (builder) -> {
                // Only sessions of the given user are changed. For any other session the function
                // returns null, so that entry is left as it is.
                if (builder != null && builder.sessionToken != null && builder.sessionToken.equals(sessionToken) && builder.credentials.getUsername().equals(username))
                {
                    if (!builder.sessionContext.isLocalAdmin())
                    {
                        TPDArrayUser user = builder.permissions.remove(systemWWN);
                        if (user != null)
                        {
                            usernames.add(user.getName());
                        }
                    }
                    return builder.build();
                }
                return null;
            });
        }
        return usernames;
    }

    @Override
    public Map<String, TPDArrayUser> getPermissions(String sessionToken) throws BaseException
    {
        // Returns a copy, so callers cannot change the stored map. The result is empty when the
        // session has no permissions.
        Map<String, TPDArrayUser> orig = getSessionData(sessionToken).permissions;
        Map<String, TPDArrayUser> copy = new HashMap<String, TPDArrayUser>();
        if (orig != null)
        {
            copy.putAll(orig);
        }
        return copy;
    }

    @Override
    public TPDArrayUser getPermissions(String sessionToken, String systemWWN) throws BaseException
    {
        // Returns null both when the session has no permission map and when it has no entry for
        // this system.
        Map<String, TPDArrayUser> wwn2user = getSessionData(sessionToken).permissions;

        if (wwn2user != null)
        {
            return wwn2user.get(systemWWN);
        }

        return null;
    }

    @Override
    public boolean containsPermission(String sessionToken)
    {
        // Checks only that a session exists for the token. It does not look at any permission
        // entry and throws nothing for an unknown token.
        return SessionDataStore.INSTANCE.containsSession(sessionToken);
    }

    @Override
    public SessionLocale getSessionLocale(String sessionToken) throws BaseException
    {
        return getSessionData(sessionToken).sessionLocale;
    }

    @Override
    public void setStartDate(String sessionToken, Calendar startDate) throws BaseException
    {
        // No session data is required for the token. The timeout job skips tokens whose session
        // data it cannot find.
        sessionStartDates.put(sessionToken, startDate);
    }

    @Override
    public boolean isLocalAdmin(String sessionToken) throws BaseException
    {
        SessionContextV1 sessionContext = getSessionContext(sessionToken);
        // An unknown token throws through getSessionContext. A session without a context counts as
        // not local admin.
        return sessionContext != null ? sessionContext.isLocalAdmin() : false;
    }

    @Override
    public List<SessionInfoV1> getSessionInfo() throws BaseException
    {
        // Sessions removed while the snapshot is processed are left out of the list.
        List<SessionInfoV1> sessions = new ArrayList<SessionInfoV1>();
        for (String sessionToken : SessionDataStore.INSTANCE.getSessionKeys())
        {
            try
            {
                SessionInfoV1 session = createSessionInfo(sessionToken);
                sessions.add(session);
            }
            catch (BaseException ex)
            {
                // removed since the key snapshot
            }
        }
        return sessions;
    }

    /**
     * Idle time is the time since the start date set through setStartDate, in whole seconds. For
     * example, 95500 ms gives 95. A session with no start date yet, such as an unused clone, counts
     * from its creation date.
     */
    private SessionInfoV1 createSessionInfo(String sessionToken) throws BaseException
    {

        SessionInfoV1 session = new SessionInfoWrapperV1();
        session.setClientIP(getClientIP(sessionToken));
        session.setLoginDate(new LocalizedCalendar(getCreationDate(sessionToken)));
        Calendar startDate = getStartDate(sessionToken);
        if (startDate == null)
        {
            startDate = getCreationDate(sessionToken);
        }
        long idleTime = Calendar.getInstance().getTimeInMillis() - startDate.getTimeInMillis();
        session.setIdleTime(idleTime / 1000);
        // The context and credentials are read in separate lookups, so each one can throw
        // unauthorized if the session goes away midway.
        SessionContextV1 context = getSessionContext(sessionToken);
        session.setFormatLocale(context.getFormatLocale());
        session.setIsLocalAdmin(context.isLocalAdmin());
        session.setLocale(context.getLocale());
        session.setId(context.getId());
        TPDSessionCredentials creds = getCredentials(sessionToken);
        session.setUserName(creds.getUsername());
        return session;
    }

    @Override
    public SessionInfoV1 getSessionInfo(String sessionId) throws BaseException
    {

        // Matches on the context id produced by nextSessionId, not on the token. No match is
        // reported as forbidden.
        for (String sessionToken : SessionDataStore.INSTANCE.getSessionKeys())
        {
            SessionData sessionData;
            try
            {
                sessionData = getSessionData(sessionToken);
            }
            catch (BaseException ex)
            {
                continue; // removed since the key snapshot
            }
            if (sessionData.sessionContext.getId().equals(sessionId))
            {
                return createSessionInfo(sessionToken);
            }
        }
        throw ErrorsUtil.reportObjectForbidden();
    }

    /**
     * An inner class, so it reads the enclosing instance's sessionStartDates and removes sessions
     * through that instance's removeSession.
     */
    class SessionTimeoutJob extends TPDPeriodicJob
    {
        @Override
        public int getInterval()
        {
            return TIMEOUT_THREAD_PERIOD; // recheck sessions every 30 seconds
        }

        @Override
        public TimeUnit getIntervalUnits()
        {
            return TimeUnit.SECONDS;
        }

        @Override
        public String getThreadName()
        {
            return "SSMC Session timeout watcher";
        }

        @Override
        protected TPDThreadContext updateThreadContext(TPDThreadContext context)
        {
            // The thread context is returned unchanged.
            return context;
        }

        /**
         * Collects expired tokens first and removes them afterwards. A token present only in the
         * start dates, or with no context, is skipped. Removal failures are logged.
         */
        @Override
        public void _run()
        {
            long nowMs = Calendar.getInstance().getTimeInMillis();

            // get list of expired sessions
            List<String> expiredSessions = new ArrayList<String>();
            // The ConcurrentHashMap key set is weakly consistent, so start dates added or removed
            // during the scan may or may not be seen.
            for (String sessionToken : sessionStartDates.keySet())
            {
                Calendar sessionStartDate;
                SessionData sessionData;
                try {
                    sessionStartDate = sessionStartDates.get(sessionToken);

                    sessionData = SessionDataStore.INSTANCE.getSessionData(sessionToken);
                }
                catch (BaseException ex)
                {
                    logger.debug("no session data for session " + sessionToken + " Error: " + ex.getMessage());
                    continue;
                }
                if (sessionData.sessionContext == null) {
                    logger.error("no session context for session " + sessionToken);
                    continue;
                }
                long startMs = sessionStartDate.getTimeInMillis();
                // The elapsed time is truncated to whole minutes. With a timeout of 30, an idle
                // time of 29 min 59 s gives 29 and the session stays; an idle time of exactly 30
                // min gives 30 and the session expires. A timeout of 0 expires the session on the
                // next run.
                long interval = TimeUnit.MINUTES.convert((nowMs - startMs), TimeUnit.MILLISECONDS);
                long sessionTimeout = sessionData.sessionContext.getSessionTimeout();
                if (interval >= sessionTimeout)
                {
                    expiredSessions.add(sessionToken);
                }
            }

            for (String session : expiredSessions)
            {
                try
                {
                    // Each removal writes an audit entry with the timeout message. A session
                    // removed by another thread since the scan throws here, and the error is
                    // logged.
                    removeSession(session, "Logout session due to timeout");
                }
                catch (BaseException ex)
                {
                    logger.error("Failed to remove expired session " + session, ex);
                }
            }
        }
    }

    /**
     * For each session, inside its locked modify, compares the accessible systems with the
     * selected ones. When exactly one accessible system is unselected, the new array is added to
     * the selection if it is accessible and not yet selected, and the request cache is flushed.
     * For example, with A, B and C accessible and A and B selected, 3 − 1 = 2 and C is selected;
     * with only A selected, the selection stays unchanged.
     */
    @Override
    public void selectArrayInAllSessionContexts(SessionLogic sessionLogic, final String systemWwn, final String ipAddress)
    {
        final List<ChangedSession> changedSessions = new ArrayList<>();
        for (final String sessionToken : SessionDataStore.INSTANCE.getSessionKeys())
        {
            try
            {
                SessionDataStore.INSTANCE.modifySessionData(sessionToken, (builder) -> {
                    // A session removed since the key snapshot comes as an empty builder and stays removed.
                    if (builder.sessionToken == null)
                    {
                        return null;
                    }
                    try
                    {
                        SessionContextV1 context = builder.sessionContext;
                        // select the new array only when every other accessible
                        // system is already selected
                        List<String> accessibleSystems = sessionLogic.getAccessibleSystems(sessionToken, false);
                        List<String> selectedSystems = sessionLogic.getAccessibleSystems(sessionToken, true);
                        // A session that has not selected every other accessible system keeps its
                        // partial selection.
                        if ((accessibleSystems.size() - 1) == selectedSystems.size())
                        {
                            if (accessibleSystems.contains(systemWwn) && !context.getSelectedSystems().contains(systemWwn))
                            {
                                // This changes the selected-systems set of the context object that
                                // the builder holds.
                                context.getSelectedSystems().add(systemWwn);
                            }
                            RequestCache.INSTANCE.flushCache(sessionToken);
                        }
                        // A change is recorded for every non-internal session whenever systemWwn
                        // is non-null, even if the selection itself was not changed.
                        if (systemWwn != null && !context.isInternal())
                        {
                            changedSessions.add(new ChangedSession(sessionToken, ipAddress, systemWwn, context.getLocale(),
                                    "System action"));
                        }
                    }
                    catch (BaseException e)
                    {
                        // ignore
                    }
                    return builder.build();
                });
            }
            catch (BaseException e)
            {
                // ignore
            }
        }

        if (!changedSessions.isEmpty())
        {
            // The REST calls for the notifications run on a new thread, after every session has
            // been processed, so the caller does not wait for them.
            new Thread(() -> {
                for (final ChangedSession changedSession : changedSessions)
                {
                    sendSessionChangeActivityToGui(changedSession, true);
                }
            }, "SessionChangeActivities:add").start();
        }
    }

    /**
     * Removes the array from the context of every non-internal session and records each removal.
     * The request cache is flushed for every existing session, matching or not. Unlike the select
     * method, an exception from modifySessionData propagates here and stops the loop partway
     * through.
     */
    @Override
    public void removeArrayFromSessionContexts(final String systemWwn, final String ipAddress, final boolean sendNotifications,
            final String reason) throws BaseException
    {
        final List<ChangedSession> changedSessions = new ArrayList<>();
        for (final String sessionToken : SessionDataStore.INSTANCE.getSessionKeys())
        {
            SessionDataStore.INSTANCE.modifySessionData(sessionToken, (builder) -> {
                // A session removed since the key snapshot comes as an empty builder and stays removed.
                if (builder.sessionToken == null)
                {
                    return null;
                }
                SessionContextV1 context = builder.sessionContext;
                if (context != null && systemWwn != null && !context.isInternal())
                {
                    changedSessions.add(new ChangedSession(sessionToken, ipAddress, systemWwn,
                            context.getLocale(), reason));
                    context.removeArray(systemWwn);
                }
                RequestCache.INSTANCE.flushCache(sessionToken);
                return builder.build();
            });

        }

        // Notifications are sent only on request and only when at least one session changed.
        if (sendNotifications && !changedSessions.isEmpty())
        {
            new Thread(() -> {
                for (final ChangedSession changedSession : changedSessions)
                {
                    sendSessionChangeActivityToGui(changedSession, false);
                }
            }, "SessionChangeActivities:remove").start();
        }
    }

    /**
     * Works like the overload above but only for sessions of the given user. The request cache is
     * flushed only for those sessions.
     */
    @Override
    public void removeArrayFromSessionContexts(final String systemWwn, final String ipAddress,
            final String username, final boolean sendNotifications,
            final String reason)
            throws BaseException
    {
        final List<ChangedSession> changedSessions = new ArrayList<>();
        for (final String sessionToken : SessionDataStore.INSTANCE.getSessionKeys())
        {
            SessionDataStore.INSTANCE.modifySessionData(sessionToken, (builder) -> {
                // A session removed since the key snapshot comes as an empty builder and stays removed.
                if (builder.sessionToken == null)
                {
                    return null;
                }
                if (builder.credentials.getUsername().equals(username))
                {
                    SessionContextV1 context = builder.sessionContext;
                    if (context != null && systemWwn != null && !context.isInternal())
                    {
                        changedSessions.add(new ChangedSession(sessionToken, ipAddress, systemWwn,
                                context.getLocale(), reason));
                        context.removeArray(systemWwn);
                    }

                    RequestCache.INSTANCE.flushCache(sessionToken);
                }

                return builder.build();
            });
        }

        if (sendNotifications && !changedSessions.isEmpty())
        {
            new Thread(() -> {
                for (final ChangedSession changedSession : changedSessions)
                {
                    sendSessionChangeActivityToGui(changedSession, false);
                }
            }, "SessionChangeActivities:remove").start();
        }
    }

    /**
     * Rebuilds each session of the user with credentials that keep the username, the local-admin
     * flag and the auth method, but carry the new password. Sessions of other users are rebuilt
     * unchanged.
     */
    @Override
    public void updateUserPassword(final String username, final String newPassword) throws BaseException
    {
        for (final String sessionToken : SessionDataStore.INSTANCE.getSessionKeys())
        {
            SessionDataStore.INSTANCE.modifySessionData(sessionToken, (builder) -> {
                // A session removed since the key snapshot comes as an empty builder and stays removed.
                if (builder.sessionToken == null)
                {
                    return null;
                }
                TPDSessionCredentials cred = builder.credentials;
                if (cred.getUsername().equals(username))
                {
                    builder.setCredentials(
                            new TPDSessionCredentials(cred.getUsername(), newPassword,
                                    cred.isLocalAdmin(), cred.getAuthMethod()));
                }

                return builder.build();
            });
        }
    }

    /**
     * An unknown source token throws unauthorized. The clone copies the source data through
     * buildFrom, then gets a new token, a creation date of now, and a context derived from the
     * source with the new timeout and a fresh id. No start date is set, so its idle time counts
     * from creation and the timeout job ignores it until setStartDate is called.
     */
    @Override
    public String cloneSession(URI reqBaseURI, String sourceToken, int newTimeout) throws BaseException
    {
        SessionData sourceData = getSessionData(sourceToken);

        String newToken = nextSessionToken(sourceData.getCredentials().getUsername());
        SessionContextWrapperV1 newContext = new SessionContextWrapperV1(sourceData.getSessionContext());
        newContext.setSessionTimeout(newTimeout);
        newContext.setId(nextSessionId());

        SessionData clonedData = sourceData.buildFrom()
                .setCreationDate(Calendar.getInstance())
                .setSessionToken(newToken)
                .setSessionContext(newContext)
                .build();

        // Adding the clone also registers its credentials with the logged-in-user tracker, as any
        // new session does.
        addSession(newToken, clonedData);
        return newToken;
    }

    @Override
    public String nextSessionToken(String userName)
    {
        return SessionCommunicator.getSessionToken();
    }

    @Override
    public String nextSessionId()
    {
        // The id is returned as a decimal string: "1", then "2", and so on, for the life of the
        // process.
        return Long.toString(nextSessionId.incrementAndGet());
    }

    /**
     * Static, so the count can be read without an instance. It reads the shared store
     * unsynchronized.
     */
    public static int getNumberOfSession()
    {
        return SessionDataStore.INSTANCE.getNumberOfSessions();
    }
}
