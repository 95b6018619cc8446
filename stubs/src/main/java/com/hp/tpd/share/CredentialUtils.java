/* Replacement for the missing shared server module (com.hp.tpd.share): keeps the trusted array credentials in the "lockbox" lockbox, by UID. */
package com.hp.tpd.share;

import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.tpd.inform.data.comm.TPDTrustedCredentials;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Saved trusted credentials of the arrays, kept in the lockbox "lockbox" under the key
 * {@code trustedcredential.<UID>}.
 */
public final class CredentialUtils {

    private static final String KEY_PREFIX = "trustedcredential.";

    private CredentialUtils() {
    }

    /**
     * The saved credential whose IP address is the given one, or null.
     */
    public static TPDTrustedCredentials getFromLockBoxByIP(String ipAddress) throws LockBoxException {
        for (TPDTrustedCredentials credentials : getFromLockBox()) {
            if (ipAddress != null && ipAddress.equals(credentials.getIpAddress())) {
                return credentials;
            }
        }
        return null;
    }

    /**
     * IP addresses of all saved credentials.
     */
    public static Collection<String> getIpAddressesInLockBox() throws LockBoxException {
        List<String> addresses = new ArrayList<>();
        for (TPDTrustedCredentials credentials : getFromLockBox()) {
            addresses.add(credentials.getIpAddress());
        }
        return addresses;
    }

    /**
     * Saves the credential under its UID, replacing an earlier one.
     */
    public static void saveInLockBox(TPDTrustedCredentials credentials) throws LockBoxException {
        lockBox().put(KEY_PREFIX + credentials.getUID(), credentials);
    }

    /**
     * The saved credential of the UID, or null.
     */
    public static TPDTrustedCredentials getFromLockBox(String uid) throws LockBoxException {
        return lockBox().get(KEY_PREFIX + uid);
    }

    /**
     * All saved credentials.
     */
    public static List<TPDTrustedCredentials> getFromLockBox() throws LockBoxException {
        LockBox<TPDTrustedCredentials> box = lockBox();
        List<TPDTrustedCredentials> all = new ArrayList<>();
        for (String key : box.keys()) {
            TPDTrustedCredentials credentials = key.startsWith(KEY_PREFIX) ? box.get(key) : null;
            if (credentials != null) {
                all.add(credentials);
            }
        }
        return all;
    }

    /**
     * Removes the saved credential of the UID (nothing happens when there is none).
     */
    public static void removeFromLockBox(String uid) throws LockBoxException {
        lockBox().remove(KEY_PREFIX + uid);
    }

    private static LockBox<TPDTrustedCredentials> lockBox() {
        return LockBoxFactory.getInstance("lockbox");
    }
}
