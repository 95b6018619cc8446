/* Stand-in for the missing array client library (com.tpd.inform): a connect to an array that is already connected. */
package com.tpd.inform.data.exception;

/**
 * Thrown by a connect when the array at that address is already connected.
 */
public class AlreadyConnectedException extends TPDException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with its message.
     */
    public AlreadyConnectedException(String message) {
        super(message);
    }
}
