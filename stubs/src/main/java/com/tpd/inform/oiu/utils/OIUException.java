/* Stand-in for the missing array client library (com.tpd.inform): failure reported by the external-source (OIU) manager. */
package com.tpd.inform.oiu.utils;

/**
 * Checked failure of an external-source operation. Callers read the message text to classify it.
 */
public class OIUException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with its message.
     */
    public OIUException(String message) {
        super(message);
    }
}
