/* Replacement for the missing shared server module (com.hp.tpd.share): the failure of a connection whose array certificate is not yet approved. */
package com.hp.tpd.share.security;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.security.wrappers.CertificateWrapperV1;

/**
 * An array's certificate failed validation; carries the certificate awaiting approval, if known.
 */
public class CertificateValidationException extends BaseException {

    private static final long serialVersionUID = 1L;

    private transient CertificateWrapperV1 certificate;

    /**
     * Failure caused by the certificate check.
     */
    public CertificateValidationException(Throwable cause) {
        super(cause);
    }

    /**
     * Sets the certificate awaiting approval (may be null).
     */
    public CertificateValidationException setCertificate(CertificateWrapperV1 certificate) {
        this.certificate = certificate;
        return this;
    }

    /**
     * The certificate awaiting approval, or null.
     */
    public CertificateWrapperV1 getCertificate() {
        return certificate;
    }
}
