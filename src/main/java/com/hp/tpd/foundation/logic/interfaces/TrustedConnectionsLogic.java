package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.logic.util.dialogdata.v1.model.FedSystemViewV1;
import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsGetV1;
import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsSetV1;
import com.hp.tpd.foundation.web.v1.wrappers.trusted.TrustedCredentialsSetWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.logic.module.LogicModule;
import com.hp.tpd.share.security.wrappers.CertificateWrapperV1;

import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.UriInfo;

/**
 * TrustedConnections logic
 */
public interface TrustedConnectionsLogic extends LogicModule {
    /**
     * Get the WWN for the system address
     * 
     * @param systemAddress the host name or IP address of the system
     * @return the WWN for the system, or null if no connected system has that address
     * @throws BaseException if the address cannot be resolved
     */
    String getSystemWWN(final String systemAddress) throws BaseException;

    /**
     * Get all trusted saved credentials
     * 
     * @return List of all active trusted credentials
     * @throws BaseException
     */
    List<TrustedCredentialsGetV1> getTrustedCredentials() throws BaseException;

    /**
     * Get a specific trusted credential
     * 
     * @param credentialId the saved cred ID
     * @return the cred or null
     * @throws BaseException
     */
    TrustedCredentialsGetV1 getTrustedCredential(final String credentialId)
            throws BaseException;

    /**
     * Add a trusted credential
     * 
     * @param trustedCredentialsParams the saved cred params
     * @param sessionLogic
     * @return a response with the cred
     * @throws BaseException
     */
    TrustedCredentialsGetV1 create(
            final JsonActionParameters<TrustedCredentialsSetV1> trustedCredentialsParams,
            SessionLogic sessionLogic) throws BaseException;

    /**
     * Update a trusted credential
     * 
     * @param baseURI
     * @param sessionId
     * @param username
     * @param credentialId
     * @param trustedCredentialsParams
     * @param sessionLogic
     * @param waitForDisconnect
     * @param removeFromCache
     * @param reason
     * @return a response with the updated cred
     * @throws BaseException
     */
    TrustedCredentialsGetV1 update(
            final URI baseURI,
            final String sessionId,
            final String username,
            final String credentialId,
            final JsonActionParameters<TrustedCredentialsSetV1> trustedCredentialsParams,
            SessionLogic sessionLogic, boolean waitForDisconnect, boolean removeFromCache, String reason) throws BaseException;

    /**
     * Remove a trusted credential
     * 
     * @param credentialId the saved cred id
     * @throws BaseException
     */
    void remove(final String credentialId) throws BaseException;

    /**
     * Disconnect and remove all trusted creds
     * 
     * @throws BaseException
     */
    void disconnectAndRemove() throws BaseException;

    /**
     * Persists the certificate held under this fingerprint after it has been validated.
     */
    void storeValidatedCertificate(final String certFingerprint) throws BaseException;

    /**
     * Returns the certificate waiting for validation under this fingerprint.
     */
    CertificateWrapperV1 getCertificateToValidate(String certFingerprint) throws BaseException;

    /**
     * Bulk form of getCertificateToValidate, one fingerprint per certificate.
     */
    List<CertificateWrapperV1> getCertificatesToValidate(List<String> certFingerprints) throws BaseException;

    /**
     * Removes the stored certificate with this fingerprint.
     */
    void removeCertificate(String certFingerprint) throws BaseException;

    /**
     * Reconnects the saved trusted credentials using the given session logic.
     */
    void connectSaved(SessionLogic sessionLogic);

    /**
     * A separate variant of connectSaved; it also declares no checked exception.
     */
    void connectSavedOIU(SessionLogic sessionLogic);

    /**
     * Sets up the certificate handling that the validate and store calls rely on.
     */
    void initializeCertificateHandler() throws BaseException;

    /**
     * Lists the systems reachable through the trusted connections.
     */
    List<FedSystemViewV1> getFederatedSystems() throws BaseException;

    /**
     * Applies a batch of credential changes and returns the resulting credentials in a map, keyed
     * by String; the key is not defined in this interface. reason is passed through with the
     * request.
     */
    public Map<String, TrustedCredentialsGetV1> updateConnections(String sessionToken,
                                                                  URI baseURI,
                                                                  String username,
                                                                  TrustedCredentialsSetWrapperV1 trustedCredSetWrapper,
                                                                  SessionLogic sessionLogic,
                                                                  boolean waitForDisconnect, String reason)
            throws BaseException;

    /**
     * Removes the listed connections and returns a string map of results for the batch.
     */
    public Map<String, String> removeConnections(List<String> uidList, String sessionToken,
                                                 UriInfo uriInfo, String reason) throws BaseException;
}
