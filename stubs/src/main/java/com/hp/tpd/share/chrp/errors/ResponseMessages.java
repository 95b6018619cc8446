/* Replacement for the missing shared server module (com.hp.tpd.share): collects the non-fatal messages of the current response, per thread. */
package com.hp.tpd.share.chrp.errors;

/**
 * Non-fatal messages attached to the response the current thread is building.
 */
public enum ResponseMessages {
    INSTANCE;

    private final ThreadLocal<ExtendedErrorMessages> current = ThreadLocal.withInitial(ExtendedErrorMessages::new);

    /**
     * Adds one message to the current response.
     */
    public void addMessage(ExtendedErrorMessage message) {
        current.get().addExtendedErrorMessage(message);
    }

    /**
     * Adds all messages to the current response.
     */
    public void addMessages(ExtendedErrorMessages messages) {
        for (ExtendedErrorMessage message : messages.getMessages()) {
            current.get().addExtendedErrorMessage(message);
        }
    }
}
