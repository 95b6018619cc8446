/* Stand-in for the missing array client library (com.tpd.inform): callback deciding on untrusted array certificates. */
package com.tpd.inform.data.comm;

/**
 * Asked during a secure connect whether to trust a certificate that is not in the truststore.
 */
public interface TPDValidateCertificateIfc {

    /**
     * Returns true to trust a self-signed certificate.
     */
    boolean validateSelfSigned(TPDCertificate certificate);

    /**
     * Returns true to trust a CA-signed chain, leaf first.
     */
    boolean validateCaSigned(TPDCertificate[] chain);

    /**
     * Reports that the root of a chain is missing from the given keystore.
     */
    void caRootCertificateMissing(String keystoreFile, char[] keystorePswd, TPDCertificate[] chain);
}
