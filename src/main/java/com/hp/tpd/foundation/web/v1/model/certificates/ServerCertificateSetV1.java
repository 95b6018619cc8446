package com.hp.tpd.foundation.web.v1.model.certificates;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Contains the information needed to import a signed server certificate.
 */
public interface ServerCertificateSetV1 extends CertificateSetV1 {
    /**
     * JSON name for the private key that goes with the imported certificate.
     */
    final String PRIVATE_KEY = "privateKey";

    /**
     * JSON name for the issuing certificates, each with its own alias and data.
     */
    final String AUTHORITY_CHAIN = "authorityChain";

    /**
     * Gets the private key as a base64 encoded String.
     *
     * @return A base64 encoded string of the private key data.
     */
    @JsonProperty(PRIVATE_KEY)
    String getPrivateKeyData();

    /**
     * Sets the private key as a base64 encoded String.
     *
     * @param privateKeyData - this must be a base64 encoded string
     */
    @JsonProperty(PRIVATE_KEY)
    void setPrivateKeyData(String privateKeyData);

    /**
     * Each chain entry is a CertificateSetV1, so it carries an alias and base64 data.
     */
    @JsonProperty(AUTHORITY_CHAIN)
    List<CertificateSetV1> getAuthorityChain();

    /**
     * Replaces the whole chain list.
     */
    @JsonProperty(AUTHORITY_CHAIN)
    void setAuthorityChain(List<CertificateSetV1> authorityChain);
}
