package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsSetV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionInfoV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.CacheResults;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.locale.SessionLocale;
import com.hp.tpd.share.logic.module.LogicModule;

import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Session logic
 */
public interface SessionLogic extends LogicModule {

    /**
     * Returns the new session id. The locales and remote addresses come from the caller's request.
     */
    String create(
            URI baseURI,
            JsonActionParameters<SessionCredentialsSetV1> credentialsParams,
            List<Locale> locales,
            String remoteAddresses)
            throws BaseException;

    /**
     * Reloads the session's permissions for the given system.
     */
    void refreshPermissions(URI baseURI, String sessionId, String systemWWN) throws BaseException;

    void remove(URI baseURI, String sessionId) throws BaseException;

    List<SessionInfoV1> getSessionInfo(URI baseURI, String sessionId) throws BaseException;

    SessionInfoV1 getSessionInfo(URI baseURI, String sessionId, String sid) throws BaseException;

    /**
     * These two calls report a trusted connection to the system coming up and going down.
     */
    void trustedCredentialConnected(String systemWWN) throws BaseException;

    /**
     * removeFromSessionContexts controls whether the system is also dropped from every session
     * context; reason says why.
     */
    void trustedCredentialDisconnected(String systemWWN, String ipAddress, boolean removeFromSessionContexts, String reason)
            throws BaseException;

    /**
     * Null safe way to check if session is valid or not
     * 
     * @param sessionId - The session Id to check for validity
     * @throws BaseException
     */
    void checkIfValid(String sessionId) throws BaseException;

    /**
     * Null safe way to check if session is valid or not
     * 
     * @param sessionId - The session Id to check for validity
     * @param validateLicense whether the license on the system is validated as well
     * @throws BaseException
     */
    void checkIfValid(String sessionId, boolean validateLicense) throws BaseException;

    /**
     * Gets all the systems that this session has access to.
     * 
     * @param sessionId
     * @return
     * @throws BaseException
     */
    @CacheResults
    List<String> getAccessibleSystems(String sessionId, boolean validateLicense) throws BaseException;

    /**
     * Check if the given system is accessible to the given session
     * 
     * @param sessionId
     * @param systemId
     * @throws BaseException
     */
    @CacheResults
    void isSystemAccessible(String sessionId, String systemId, boolean validateLicense) throws BaseException;

    /**
     * Gets a map of systemId => domain IDs for this session.
     * 
     * @param sessionId
     * @return
     * @throws BaseException
     */
    @CacheResults
    Map<String, Set<String>> getAccessibleDomains(String sessionId) throws BaseException;

    /**
     * Gets a set of Domain objects that this session has access to the given system.
     * 
     * @param sessionId
     * @param systemId
     * @return
     * @throws BaseException
     */
    @CacheResults
    Set<String> getAccessibleDomains(String sessionId, String systemId) throws BaseException;

    /**
     * Check if the given domain is accessible to the given session
     * 
     * @param sessionId
     * @param systemId
     * @param domainName
     * @throws BaseException
     */
    @CacheResults
    public void isDomainAccessible(String sessionId, String systemId, String domainName)
            throws BaseException;

    /**
     * Chooses the application locale from the caller's preferred locales. The result is cached by
     * locale list.
     */
    @CacheResults
    public SessionLocale getAppLocale(List<Locale> locales) throws BaseException;

    /**
     * Gets authorized systems using sessionId
     * 
     * @param sessionId
     * @param operationEnumName
     * @return
     * @throws BaseException
     */
    @CacheResults
    Set<String> getAuthorizedSystems(
            String sessionId,
            String operationEnumName)
            throws BaseException;

    /**
     * Gets systems selected to be licensed
     * 
     * @param sessionId
     * @param maxAuthLevel
     * @return
     * @throws BaseException
     */
    @CacheResults
    Set<String> getLicensedSelectedSystems(
            String sessionId,
            String maxAuthLevel)
            throws BaseException;

    /**
     * Gets authorized Domains using sessionId
     * 
     * @param sessionId
     * @param systemId
     * @param operationEnumName
     * @return
     * @throws BaseException
     */
    @CacheResults
    Set<String> getAuthorizedDomains(String sessionId, String systemId, String operationEnumName)
            throws BaseException;

    /**
     * These accessors look up state held for the session id.
     */
    SessionCredentialsV1 getCredentials(String sessionId) throws BaseException;

    SessionContextV1 getSessionContext(String sessionId) throws BaseException;

    public Calendar getCreationDate(String sessionId) throws BaseException;

    /**
     * Returns whether the context was changed.
     */
    boolean updateSessionContext(String sessionId, JsonActionParameters<SessionContextV1> newSessionContext)
            throws BaseException;

    /**
     * Unlike most methods here, this declares no checked exception.
     */
    void selectArrayInAllSessionContexts(String systemId, String ipAddress);

    /**
     * The result is cached per session id.
     */
    @CacheResults
    boolean isLocalAdmin(String sessionId) throws BaseException;

    /**
     * This is not cached, unlike getAccessibleSystems.
     */
    int getAccessibleSystemsCount(String sessionId) throws BaseException;

    /**
     * Drops the array from every session context; sendNotifications reports it to each session
     * with the reason.
     */
    void removeArrayFromSessionContexts(String systemId, String ipAddress, boolean sendNotifications,
                                        String reason) throws BaseException;

}
