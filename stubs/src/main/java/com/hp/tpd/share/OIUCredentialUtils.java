/* Replacement for the missing shared server module (com.hp.tpd.share): keeps the credentials of the external (OIU) sources in the "lockbox" lockbox, by UID. */
package com.hp.tpd.share;

import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.tpd.inform.oiu.objects.OIUTrustedCredentials;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved credentials of the external (OIU) sources, kept in the lockbox "lockbox" under the key
 * {@code oiucredential.<UID>}; lockbox failures are 500 BaseExceptions.
 */
public final class OIUCredentialUtils {

    private static final String KEY_PREFIX = "oiucredential.";

    private OIUCredentialUtils() {
    }

    /**
     * The saved credential of the UID, or null.
     */
    public static OIUTrustedCredentials getFromLockBox(String uid) throws BaseException {
        try {
            return lockBox().get(KEY_PREFIX + uid);
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    /**
     * Removes the saved credential of the UID (nothing happens when there is none).
     */
    public static void removeFromLockBox(String uid) throws BaseException {
        try {
            lockBox().remove(KEY_PREFIX + uid);
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    /**
     * Saves the credential under its UID, replacing an earlier one.
     */
    public static void saveInLockBox(OIUTrustedCredentials credentials) throws BaseException {
        try {
            lockBox().put(KEY_PREFIX + credentials.getUID(), credentials);
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    /**
     * All saved credentials.
     */
    public static List<OIUTrustedCredentials> getFromLockBox() throws BaseException {
        try {
            LockBox<OIUTrustedCredentials> box = lockBox();
            List<OIUTrustedCredentials> all = new ArrayList<>();
            for (String key : box.keys()) {
                OIUTrustedCredentials credentials = key.startsWith(KEY_PREFIX) ? box.get(key) : null;
                if (credentials != null) {
                    all.add(credentials);
                }
            }
            return all;
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    private static LockBox<OIUTrustedCredentials> lockBox() {
        return LockBoxFactory.getInstance("lockbox");
    }
}
