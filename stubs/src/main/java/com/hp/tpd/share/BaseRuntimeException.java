/* Replacement for the missing shared server module (com.hp.tpd.share): unchecked wrapper for failures in code that cannot throw checked exceptions. */
package com.hp.tpd.share;

/**
 * Unchecked exception wrapping a cause.
 */
public class BaseRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Wraps the given cause.
     */
    public BaseRuntimeException(Throwable cause) {
        super(cause);
    }
}
