/* Replacement for the missing shared server module (com.hp.tpd.share): failure to read or write a lockbox. */
package com.hp.tpd.share.lockbox;

/**
 * A lockbox could not be read or written.
 */
public class LockBoxException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Failure with a message and its cause.
     */
    public LockBoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
