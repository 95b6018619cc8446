/*
 * Declares the contract for a per-token session store built around SessionData. It covers adding,
 * looking up and removing sessions, reading their fields one by one, granting and revoking
 * per-array TPDArrayUser permissions, and editing session contexts across sessions by array id.
 * Most calls take the session token as the key and declare BaseException. Token and id generation,
 * the datastore, the user manager and a thread are also exposed.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.logic.interfaces.SessionLogic;
import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionInfoV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.locale.SessionLocale;
import com.tpd.inform.api.TPDUserManagerIfc;
import com.tpd.inform.api.direct.TPDSessionCredentials;
import com.tpd.inform.data.user.TPDArrayUser;
import com.tpd.inform.datastore.TPDDataStoreInterface;

import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SessionLogicData {

    SessionData getSessionData(final String sessionToken) throws BaseException;

    /**
     * The token is passed alongside the SessionData, which also carries its own token as its UID.
     */
    void addSession(final String sessionToken, final SessionData sessionData) throws BaseException;

    void removeSession(final String sessionToken, final String auditMessage) throws BaseException;

    Map<String, TPDSessionCredentials> getCredentials() throws BaseException;

    TPDSessionCredentials getCredentials(final String sessionToken) throws BaseException;

    SessionContextV1 getSessionContext(final String sessionToken) throws BaseException;

    /**
     * SessionData's fields are final, so a new context cannot be assigned onto a stored record; a
     * Builder from buildFrom() yields a modified copy.
     */
    boolean setSessionContext(String sessionToken, final SessionContextV1 context)
            throws BaseException;

    Calendar getCreationDate(String sessionToken) throws BaseException;

    TPDDataStoreInterface getDataStore();

    Thread getThread();

    TPDUserManagerIfc getUserManager();

    /**
     * The arrayId and user arguments match the key and value types of SessionData's permissions
     * map.
     */
    void addPermissions(String sessionToken, String arrayId, TPDArrayUser user)
            throws BaseException;

    Set<String> removePermissionsForArray(String arrayId) throws BaseException;

    /**
     * Same as above, limited to the sessions of the given user.
     */
    Set<String> removePermissionsForArray(String arrayId, String username) throws BaseException;

    Map<String, TPDArrayUser> getPermissions(String sessionToken) throws BaseException;

    TPDArrayUser getPermissions(String sessionToken, String arrayId) throws BaseException;

    /**
     * Unlike the methods around it, this declares no BaseException.
     */
    boolean containsPermission(String sessionToken);

    SessionLocale getSessionLocale(String sessionToken) throws BaseException;

    void setStartDate(String sessionToken, Calendar startDate) throws BaseException;

    String getClientIP(String sessionToken) throws BaseException;

    /**
     * Counts the sessions of the given user.
     */
    int getNumSessions(final String username) throws BaseException;

    void removeArrayFromSessionContexts(String arrayId, String ipAddress,
            final boolean sendNotifications, final String reason) throws BaseException;

    /**
     * Same as the overload above, with an added username argument.
     */
    void removeArrayFromSessionContexts(String arrayId, String ipAddress,
            final String username, final boolean sendNotifications,
            final String reason) throws BaseException;

    boolean isPartOfSelectedSystems(String sessionToken, String arrayId) throws BaseException;

    boolean isLocalAdmin(String sessionToken) throws BaseException;

    /**
     * Takes the SessionLogic to work with as an argument, and declares no BaseException.
     */
    void selectArrayInAllSessionContexts(SessionLogic sessionLogic, String arrayId,
            String ipAddress);

    List<SessionInfoV1> getSessionInfo() throws BaseException;

    SessionInfoV1 getSessionInfo(String sessionToken) throws BaseException;

    public void updateUserPassword(String username, final String newPassword)
            throws BaseException;

    /**
     * Creates a new session from an existing one and returns the new token; newTimeout is the
     * clone's session timeout.
     */
    String cloneSession(URI requestURI, String sourceToken, int newTimeout)
            throws BaseException;

    /**
     * Token generation takes the user name, while nextSessionId takes no argument.
     */
    String nextSessionToken(final String userName);

    String nextSessionId();
}
