/* Replacement for the missing shared server module (com.hp.tpd.share): the checked failure of a certificate store operation. */
package com.hp.tpd.share.certificate;

/**
 * A keystore could not be read or written, or certificate or key data could not be parsed.
 */
public class StoreManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * A failure described by a message.
     */
    public StoreManagerException(String message) {
        super(message);
    }

    /**
     * A failure described by a message, caused by a lower-level exception.
     */
    public StoreManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
