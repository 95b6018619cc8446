/* Replacement for the missing shared server module (com.hp.tpd.share): the local administrator's name and password, kept in the "lockbox" lockbox. */
package com.hp.tpd.share.security;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;

/**
 * The local administrator account: lockbox "lockbox", keys {@code localadmin.name} and {@code localadmin.password}.
 */
public final class SecurityConfig {

    private SecurityConfig() {
    }

    /**
     * Name of the local administrator, or null when none is set.
     */
    public static String getLocalAdminName() throws BaseException {
        return read("localadmin.name");
    }

    /**
     * Stored password of the local administrator when the user is that administrator, else null.
     */
    public static String getLocalAdminPassword(String user) throws BaseException {
        if (user == null || !user.equals(getLocalAdminName())) {
            return null;
        }
        return read("localadmin.password");
    }

    private static String read(String key) throws BaseException {
        try {
            LockBox<String> box = LockBoxFactory.getInstance("lockbox");
            return box.get(key);
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }
}
