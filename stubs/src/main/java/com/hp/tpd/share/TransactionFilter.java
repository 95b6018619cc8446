/* Replacement for the missing shared server module (com.hp.tpd.share): the switch of the server's request filter that turns enhanced REST history (logs/rest_history.zip) on and off. */
package com.hp.tpd.share;

/**
 * Switch of the enhanced REST history that the server's request filter records.
 */
public final class TransactionFilter {

    private static volatile boolean loggingEnabled;

    private TransactionFilter() {
    }

    /**
     * Turns the enhanced REST history on or off.
     */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /**
     * True when the request filter must record the enhanced REST history.
     */
    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
