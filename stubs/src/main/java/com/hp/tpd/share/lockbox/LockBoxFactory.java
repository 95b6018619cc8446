/* Replacement for the missing shared server module (com.hp.tpd.share): gives the named lockboxes. */
package com.hp.tpd.share.lockbox;

/**
 * Gives the lockbox of a name; the same name always reaches the same stored values.
 */
public final class LockBoxFactory {

    private LockBoxFactory() {
    }

    /**
     * The lockbox of the given name, typed as the caller needs.
     */
    public static <T> LockBox<T> getInstance(String name) {
        return new LockBox<>(name);
    }
}
