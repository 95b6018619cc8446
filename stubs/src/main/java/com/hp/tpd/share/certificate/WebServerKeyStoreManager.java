/* Replacement for the missing shared server module (com.hp.tpd.share): the web server's keystore (etc/webserver.p12), with an out-of-box self-signed certificate. */
package com.hp.tpd.share.certificate;

/**
 * Keystore of the web server's certificate and private key. When it holds none, a self-signed
 * certificate is made on first read.
 */
public class WebServerKeyStoreManager extends StoreManager {

    /**
     * The web server keystore under the data directory.
     */
    public WebServerKeyStoreManager() {
        super("etc/webserver.p12", "webserver", "OU=Web Server, CN=localhost");
    }

    /**
     * Replaces the web server certificate with a new self-signed one and a new key.
     */
    public void generateSelfSignedCertificate() throws StoreManagerException {
        generateSelfSignedEntry();
    }
}
