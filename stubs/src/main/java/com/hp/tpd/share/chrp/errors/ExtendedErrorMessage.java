/* Replacement for the missing shared server module (com.hp.tpd.share): one extended error message (text, registry id, arguments, level). */
package com.hp.tpd.share.chrp.errors;

import java.io.Serializable;

/**
 * One extended message: unlocalized text, message registry id, substitution arguments and level.
 */
public class ExtendedErrorMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;

    private final String messageId;

    private final Object[] args;

    private final MessageLevel level;

    /**
     * Raw message text with no registry id.
     */
    public ExtendedErrorMessage(String message) {
        this(message, null, new Object[0], MessageLevel.ERROR);
    }

    /**
     * Registry message with its arguments.
     */
    public ExtendedErrorMessage(String messageId, String[] args) {
        this(null, messageId, args, MessageLevel.ERROR);
    }

    /**
     * Unlocalized text with its registry id and arguments.
     */
    public ExtendedErrorMessage(String message, String messageId, Object[] args) {
        this(message, messageId, args, MessageLevel.ERROR);
    }

    /**
     * Unlocalized text with its level, registry id and arguments.
     */
    public ExtendedErrorMessage(String message, String messageId, Object[] args, MessageLevel level) {
        this.message = message;
        this.messageId = messageId;
        this.args = args == null ? new Object[0] : args.clone();
        this.level = level;
    }

    /**
     * Unlocalized text (may be null).
     */
    public String getMessage() {
        return message;
    }

    /**
     * Registry id (may be null).
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Severity of this message.
     */
    public MessageLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return messageId == null ? String.valueOf(message) : messageId + ": " + message;
    }
}
