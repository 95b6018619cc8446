/* Stand-in for the missing array client library (com.tpd.inform): failure reported by the array library. */
package com.tpd.inform.data.exception;

/**
 * Checked failure of an array operation. Callers read the message text to classify it.
 */
public class TPDException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with its message.
     */
    public TPDException(String message) {
        super(message);
    }

    /**
     * Creates the exception with its message and cause.
     */
    public TPDException(String message, Throwable cause) {
        super(message, cause);
    }
}
