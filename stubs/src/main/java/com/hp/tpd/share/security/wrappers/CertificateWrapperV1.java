/* Replacement for the missing shared server module (com.hp.tpd.share): the view of an array certificate awaiting the user's approval. */
package com.hp.tpd.share.security.wrappers;

import com.hp.tpd.share.dates.LocalizedCalendar;
import com.tpd.inform.data.comm.TPDCertificate;

import java.security.cert.X509Certificate;

/**
 * Subject, issuer, validity and fingerprint of a certificate an array presented, shown so that the
 * user can approve it.
 */
public class CertificateWrapperV1 {

    private final String subject;
    private final String issuer;
    private final LocalizedCalendar validFrom;
    private final LocalizedCalendar validTo;
    private final String fingerprint;

    /**
     * View of the array certificate.
     */
    public CertificateWrapperV1(TPDCertificate certificate) {
        X509Certificate x509 = certificate.getX509cert();
        subject = x509.getSubjectX500Principal().getName();
        issuer = x509.getIssuerX500Principal().getName();
        validFrom = new LocalizedCalendar(x509.getNotBefore());
        validTo = new LocalizedCalendar(x509.getNotAfter());
        fingerprint = certificate.getFingerprint();
    }

    /**
     * Distinguished name of the certificate's subject.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Distinguished name of the certificate's issuer.
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * Start of the validity period.
     */
    public LocalizedCalendar getValidFrom() {
        return validFrom;
    }

    /**
     * End of the validity period.
     */
    public LocalizedCalendar getValidTo() {
        return validTo;
    }

    /**
     * Fingerprint by which the certificate is approved.
     */
    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * The fingerprint, which names the certificate to approve (as in "CERT=" messages).
     */
    @Override
    public String toString() {
        return fingerprint;
    }
}
