package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.web.v1.model.certificates.CSRV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateSetV1;
import com.hp.tpd.foundation.web.v1.model.certificates.CertificateV1;
import com.hp.tpd.foundation.web.v1.model.certificates.ServerCertificateSetV1;
import com.hp.tpd.foundation.web.v1.wrappers.PreferenceWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.logic.module.LogicModule;

import java.net.URI;
import java.util.List;

/**
 * Certificate logic
 */
public interface CertificateLogic extends LogicModule {

    /**
     * Returns web server certificate information from Main console
     * 
     * @param baseURI
     * @param sessionId
     * @return CertificateV1 Package that contains the list of imported certs
     * @throws BaseException
     */
    CertificateV1 getWebServerCertificate(URI baseURI, String sessionId) throws BaseException;

    /**
     * Import a set of server certificates
     * 
     * @param baseURI
     * @param sessionId
     * @param certificateParameters
     * @return CertificateV1 Package of certificates from import
     * @throws BaseException
     */
    CertificateV1 importWebServerCertificate(URI baseURI, String sessionId,
            JsonActionParameters<ServerCertificateSetV1> certificateParameters) throws BaseException;

    /**
     * Decode a web server certificate given a set of certificates in base64 format. This method
     * will not import them in to Main.
     * 
     * @param baseURI
     * @param sessionId
     * @param certificateParameters
     * @return list of PreferenceWrapperV1 describing the certificate
     * @throws BaseException
     */
    List<PreferenceWrapperV1> decodeWebServerCertificate(URI baseURI, String sessionId,
            JsonActionParameters<ServerCertificateSetV1> certificateParameters) throws BaseException;

    /**
     * Reset the server certificate to the out of box certificate.
     * 
     * @param baseURI
     * @param sessionId
     */
    void resetServerCertificate(URI baseURI, String sessionId) throws BaseException;

    /**
     * Returns Client certificate information from Main console
     * 
     * @param baseURI
     * @param sessionId
     * @return CertificateV1 Package that contains list of client certificates.
     * @throws BaseException
     */
    List<CertificateV1> getClientCertificates(URI baseURI, String sessionId) throws BaseException;

    /**
     * Returns Client certificate information from Main console
     * 
     * @param baseURI
     * @param sessionId
     * @param certificateId - Serial number and issuer. Required to id which certificate to get
     *            details.
     * @return CertificateV1 Package that contains the list of imported certs
     * @throws BaseException
     */
    CertificateV1 getClientCertificate(URI baseURI, String sessionId, String certificateId)
            throws BaseException;

    /**
     * Import a set of client certificates
     * 
     * @param baseURI
     * @param sessionId
     * @param certificateParameters
     * @return CertificateV1 Package of certificates from the import
     * @throws BaseException
     */
    CertificateV1 importClientCertificate(URI baseURI, String sessionId,
            JsonActionParameters<CertificateSetV1> certificateParameters) throws BaseException;

    /**
     * Delete a client certificate
     * 
     * @param baseURI
     * @param sessionId
     * @param certificateId
     * @throws BaseException
     */
    void deleteClientCertificate(URI baseURI, String sessionId, String certificateId)
            throws BaseException;

    /**
     * Returns array certificate information from Main console
     * 
     * @param baseURI
     * @param sessionId
     * @return CertificateV1 Package that contains list of array certificates.
     * @throws BaseException
     */
    List<CertificateV1> getArrayCertificates(URI baseURI, String sessionId) throws BaseException;

    /**
     * Returns array certificate information from Main console
     * 
     * @param baseURI
     * @param sessionId
     * @param certificateId - Serial number and issuer. Required to id which certificate to get
     *            details.
     * @return CertificateV1 Package that contains the list of imported certs
     * @throws BaseException
     */
    CertificateV1 getArrayCertificate(URI baseURI, String sessionId, String certificateId)
            throws BaseException;

    /**
     * Import a set of array certificates
     * 
     * @param baseURI
     * @param sessionId
     * @param certificateParameters
     * @return CertificateV1 Package of certificates from the import
     * @throws BaseException
     */
    CertificateV1 importArrayCertificate(URI baseURI, String sessionId,
            JsonActionParameters<CertificateSetV1> certificateParameters) throws BaseException;

    /**
     * Delete an array certificate
     * 
     * @param baseURI
     * @param sessionId
     * @param certificateId
     * @throws BaseException
     */
    void deleteArrayCertificate(URI baseURI, String sessionId, String certificateId)
            throws BaseException;

    /**
     * Import the TPD mutual certificate
     * 
     * @param baseURI
     * @param sessionId
     * @param certificateParameters
     * @throws BaseException
     */
    CertificateV1 importTpdMutualCertificate(URI baseURI, String sessionId,
            JsonActionParameters<ServerCertificateSetV1> certificateParameters) throws BaseException;

    /**
     * Returns the TPD mutual certificate
     * 
     * @param baseURI
     * @param sessionId
     * @return the certificate
     * @throws BaseException
     */
    CertificateV1 getTpdMutualCertificate(URI baseURI, String sessionId) throws BaseException;

    /**
     * Generate A Certificate Signing Request
     * 
     * @param csr the request details
     * @return CSRV1 the generated request
     * @throws BaseException
     */
    CSRV1 generateCSR(CSRV1 csr) throws BaseException;

    /**
     * Get the Certificate Signing Request Details
     * 
     * @return CSRV1 the request details
     * @throws BaseException
     */
    CSRV1 getCSRDetails() throws BaseException;

}
