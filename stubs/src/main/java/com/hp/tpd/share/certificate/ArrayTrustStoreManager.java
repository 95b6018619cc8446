/* Replacement for the missing shared server module (com.hp.tpd.share): the truststore of storage array certificates (etc/array_truststore.p12). */
package com.hp.tpd.share.certificate;

/**
 * Truststore of array certificates kept by alias; same operations as the client truststore.
 */
public class ArrayTrustStoreManager extends ClientTrustStoreManager {

    /**
     * The array certificate truststore under the data directory.
     */
    public ArrayTrustStoreManager() {
        super("etc/array_truststore.p12");
    }
}
