/* Stand-in for the missing array client library (com.tpd.inform): an operation on an array whose data is not in a usable state. */
package com.tpd.inform.data.exception;

/**
 * Unchecked: the array is connected but its data is not in a usable state.
 */
public class TPDInvalidArrayStateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with its message.
     */
    public TPDInvalidArrayStateException(String message) {
        super(message);
    }
}
