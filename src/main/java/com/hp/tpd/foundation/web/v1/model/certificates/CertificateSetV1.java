package com.hp.tpd.foundation.web.v1.model.certificates;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Contains certificate data together with its alias.
 */
public interface CertificateSetV1 {
    /**
     * JSON names for a certificate and its alias; also used by ServerCertificateSetV1.
     */
    final String CERTIFICATE_DATA = "certificateData";

    final String ALIAS = "alias";

    /**
     * Returns a string representing the alias name of the certificate
     *
     * @return - the alias
     */
    @JsonProperty(ALIAS)
    String getAlias();

    /**
     * Alias is writable so the same JSON name maps on both read and write.
     */
    @JsonProperty(ALIAS)
    void setAlias(String alias);

    /**
     * Gets the certificate data as a base64 encoded String.
     *
     * @return A base64 encoded string of the certificate data.
     */
    @JsonProperty(CERTIFICATE_DATA)
    String getCertificateData();

    /**
     * Sets the certificate data as a base64 encoded String.
     *
     * @param certificateData - this must be a base64 encoded string
     */
    @JsonProperty(CERTIFICATE_DATA)
    void setCertificateData(String certificateData);
}
