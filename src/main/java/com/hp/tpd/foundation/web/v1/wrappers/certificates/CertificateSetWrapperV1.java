package com.hp.tpd.foundation.web.v1.wrappers.certificates;

import com.hp.tpd.foundation.web.v1.model.certificates.CertificateSetV1;

/**
 * Bean of a certificate and its alias, filled from JSON; ServerCertificateSetWrapperV1 adds the
 * private key and chain.
 */
public class CertificateSetWrapperV1 implements CertificateSetV1 {

    private String alias;

    /**
     * Both are plain strings kept exactly as set; nothing here checks or parses the certificate.
     */
    private String certificateData;

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getCertificateData() {
        return certificateData;
    }

    @Override
    public void setCertificateData(String certificateData) {
        this.certificateData = certificateData;
    }
}
