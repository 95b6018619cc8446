/* Replacement for the missing shared server module (com.hp.tpd.share): the keystore of the mutual (TPD) certificate (etc/tpd.p12). */
package com.hp.tpd.share.certificate;

/**
 * Keystore of the certificate and private key the server shows its peers for mutual
 * authentication. When it holds none, a self-signed certificate is made on first read.
 */
public class TPDKeyStoreManager extends StoreManager {

    /**
     * The mutual certificate keystore under the data directory.
     */
    public TPDKeyStoreManager() {
        super("etc/tpd.p12", "tpd", "OU=TPD Mutual, CN=localhost");
    }
}
