/* Stand-in for the missing array client library (com.tpd.inform): an array certificate with its fingerprint. */
package com.tpd.inform.data.comm;

import com.tpd.inform.util.TPDStringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * An array's X.509 certificate and its fingerprint: the SHA-256 digest of the encoded certificate
 * as colon-separated hex.
 */
public class TPDCertificate {

    private final X509Certificate x509cert;
    private final String fingerprint;

    /**
     * Wraps the certificate and computes its fingerprint.
     */
    public TPDCertificate(X509Certificate x509cert) throws CertificateEncodingException {
        this.x509cert = x509cert;
        try {
            this.fingerprint = TPDStringUtil.getCSVHexString(
                    MessageDigest.getInstance("SHA-256").digest(x509cert.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * Returns the fingerprint, the certificate's unique key.
     */
    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * Returns the certificate.
     */
    public X509Certificate getX509cert() {
        return x509cert;
    }
}
