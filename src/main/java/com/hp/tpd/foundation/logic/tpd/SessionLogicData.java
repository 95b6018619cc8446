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

/**
 * Session store operations, keyed by session token. Every token-based lookup may throw
 * BaseException.
 */
public interface SessionLogicData {

    SessionData getSessionData(final String sessionToken) throws BaseException;

    void addSession(final String sessionToken, final SessionData sessionData) throws BaseException;

    void removeSession(final String sessionToken, final String _19xxArrayID) throws BaseException;

    Map<String, TPDSessionCredentials> getCredentials() throws BaseException;

    TPDSessionCredentials getCredentials(final String sessionToken) throws BaseException;

    SessionContextV1 getSessionContext(final String sessionToken) throws BaseException;

    boolean setSessionContext(String sessionToken, final SessionContextV1 context)
            throws BaseException;

    Calendar getCreationDate(String sessionToken) throws BaseException;

    TPDDataStoreInterface getDataStore();

    Thread getThread();

    TPDUserManagerIfc getUserManager();

    void addPermissions(String sessionToken, String arrayId, TPDArrayUser user)
            throws BaseException;

    /**
     * Removes one array's permissions from all sessions; the returned set is of session tokens or
     * ids affected, as defined by the implementation.
     */
    Set<String> removePermissionsForArray(String arrayId) throws BaseException;

    /**
     * Same as above, limited to the given session.
     */
    Set<String> removePermissionsForArray(String sessionToken, String arrayId) throws BaseException;

    Map<String, TPDArrayUser> getPermissions(String sessionToken) throws BaseException;

    TPDArrayUser getPermissions(String sessionToken, String arrayId) throws BaseException;

    /**
     * The only session lookup here declared without BaseException.
     */
    boolean containsPermission(String sessionToken);

    SessionLocale getSessionLocale(String sessionToken) throws BaseException;

    void setStartDate(String sessionToken, Calendar starttime) throws BaseException;

    String getClientIP(String sessionToken) throws BaseException;

    /**
     * Takes a token although the name suggests a global count; the meaning of the argument is left
     * to the implementation.
     */
    int getNumSessions(final String sessionToken) throws BaseException;

    void removeArrayFromSessionContexts(String sessionToken, String arrayId,
            final boolean removeFromSelected, final String _19xxArrayId) throws BaseException;

    void removeArrayFromSessionContexts(String sessionToken, String arrayId,
            final String _19xxArrayId, final boolean displayName,
            final String existingSelectedArrays) throws BaseException;

    boolean isPartOfSelectedSystems(String sessionToken, String arrayId) throws BaseException;

    boolean isLocalAdmin(String sessionToken) throws BaseException;

    void selectArrayInAllSessionContexts(SessionLogic sessionLogic, String arrayId,
            String displayName);

    List<SessionInfoV1> getSessionInfo() throws BaseException;

    SessionInfoV1 getSessionInfo(String sessionToken) throws BaseException;

    public void updateUserPassword(String sessionToken, final String Password)
            throws BaseException;

    /**
     * Creates a new session from an existing one and returns the new token;
     * serverSessionMaxTimeoutMS is in milliseconds.
     */
    String cloneSession(URI requestURI, String sessionToken, int serverSessionMaxTimeoutMS)
            throws BaseException;

    String nextSessionToken(final String sessionToken);

    String nextSessionId();
}
