/* Replacement for the missing shared server module (com.hp.tpd.share): the truststore of client certificates (etc/client_truststore.p12). */
package com.hp.tpd.share.certificate;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Truststore of certificates kept by alias.
 */
public class ClientTrustStoreManager extends StoreManager {

    /**
     * The client certificate truststore under the data directory.
     */
    public ClientTrustStoreManager() {
        this("etc/client_truststore.p12");
    }

    /**
     * A truststore at the given path, relative to the data directory.
     */
    protected ClientTrustStoreManager(String storePath) {
        super(storePath, null, null);
    }

    /**
     * Aliases of the stored certificates, sorted.
     */
    public List<String> getAliases() throws StoreManagerException {
        return getStoreAliases();
    }

    /**
     * Stores a certificate under the alias, replacing any there.
     */
    public void importClientCertificate(String alias, Certificate certificate) throws StoreManagerException {
        putTrustedCertificate(alias, certificate);
    }
}
