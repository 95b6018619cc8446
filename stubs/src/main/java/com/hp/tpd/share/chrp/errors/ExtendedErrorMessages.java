/* Replacement for the missing shared server module (com.hp.tpd.share): ordered list of extended error messages. */
package com.hp.tpd.share.chrp.errors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ordered list of extended messages.
 */
public class ExtendedErrorMessages implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ExtendedErrorMessage> messages = new ArrayList<>();

    /**
     * Appends a message.
     */
    public void addExtendedErrorMessage(ExtendedErrorMessage message) {
        messages.add(message);
    }

    /**
     * Inserts a message at the given position (0 = first).
     */
    public void addExtendedErrorMessage(int index, ExtendedErrorMessage message) {
        messages.add(index, message);
    }

    /**
     * Appends a message made of its text, level, registry id and arguments.
     */
    public void addExtendedErrorMessage(String message, MessageLevel level, String messageId, Object[] args) {
        messages.add(new ExtendedErrorMessage(message, messageId, args, level));
    }

    /**
     * ERROR if any message is an error, WARNING if any other message exists, UNKNOWN when empty.
     */
    public MessageLevel getWorstErrorLevel() {
        if (messages.isEmpty()) {
            return MessageLevel.UNKNOWN;
        }
        for (ExtendedErrorMessage message : messages) {
            if (message.getLevel() == MessageLevel.ERROR) {
                return MessageLevel.ERROR;
            }
        }
        return MessageLevel.WARNING;
    }

    /**
     * The messages, in order (read-only view).
     */
    public List<ExtendedErrorMessage> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    @Override
    public String toString() {
        return messages.toString();
    }
}
