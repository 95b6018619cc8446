/* Replacement for the missing shared server module (com.hp.tpd.share): the checked exception of the logic modules, with an HTTP status and extended (registry) messages. */
package com.hp.tpd.share;

import com.hp.tpd.share.chrp.errors.ExtendedErrorMessage;
import com.hp.tpd.share.chrp.errors.ExtendedErrorMessages;

import java.util.List;

/**
 * Checked exception carrying the HTTP status of the failed request and its extended error messages.
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    private int httpStatusCode = 500;

    private ExtendedErrorMessages extendedErrorMessages = new ExtendedErrorMessages();

    /**
     * Exception with a message and the default status 500.
     */
    public BaseException(String message) {
        super(message);
    }

    /**
     * Exception with a message and an HTTP status.
     */
    public BaseException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Exception wrapping a cause, with the default status 500.
     */
    public BaseException(Throwable cause) {
        super(cause);
    }

    /**
     * Exception with a message, an HTTP status and a cause.
     */
    public BaseException(String message, int httpStatusCode, Throwable cause) {
        super(message, cause);
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Sets the primary extended message (registry id and its arguments), replacing earlier ones.
     */
    public BaseException setExtendedErrorMessage(String messageId, String... args) {
        extendedErrorMessages = new ExtendedErrorMessages();
        extendedErrorMessages.addExtendedErrorMessage(new ExtendedErrorMessage(getMessage(), messageId, args));
        return this;
    }

    /**
     * Sets the whole list of extended messages; the first one becomes the primary message.
     */
    public BaseException setExtendedErrorMessages(ExtendedErrorMessages messages) {
        extendedErrorMessages = messages == null ? new ExtendedErrorMessages() : messages;
        return this;
    }

    /**
     * Changes the HTTP status of this exception.
     */
    public BaseException setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
        return this;
    }

    /**
     * HTTP status of this exception.
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * The primary extended message, or null when none was set.
     */
    public ExtendedErrorMessage getExtendedErrorMessage() {
        List<ExtendedErrorMessage> messages = extendedErrorMessages.getMessages();
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * All extended messages of this exception (empty when none was set).
     */
    public ExtendedErrorMessages getExtendedErrorMessages() {
        return extendedErrorMessages;
    }
}
