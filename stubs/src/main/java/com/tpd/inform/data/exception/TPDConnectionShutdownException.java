/* Stand-in for the missing array client library (com.tpd.inform): an operation on an array whose connection is shut down. */
package com.tpd.inform.data.exception;

/**
 * Unchecked: the array's connection has been shut down.
 */
public class TPDConnectionShutdownException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with its message.
     */
    public TPDConnectionShutdownException(String message) {
        super(message);
    }
}
