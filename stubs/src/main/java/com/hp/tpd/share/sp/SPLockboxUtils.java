/* Replacement for the missing shared server module (com.hp.tpd.share): the SP accounts' crypt(3) passwords, mapped array users and per-array credentials in the "lockbox" lockbox. */
package com.hp.tpd.share.sp;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;

import org.apache.commons.codec.digest.Crypt;

/**
 * Service processor accounts in the lockbox "lockbox":
 * {@code sp.password.<SP user>} holds the crypt(3) string "$id$salt$hash" of the password,
 * {@code sp.mappeduser.<SP user>} the array user mapped to the SP user, and
 * {@code sp.arraycredentials.<mapped user>.<array IP>} that user's credentials for the array.
 */
public final class SPLockboxUtils {

    private SPLockboxUtils() {
    }

    /**
     * The array user mapped to the SP user, or null.
     */
    public static String getMappedUser(String spUser) throws BaseException {
        return read("sp.mappeduser." + spUser);
    }

    /**
     * The crypt(3) string of the SP user's password, or null.
     */
    public static String getSPCredentialsFromLockBox(String user) throws BaseException {
        return read("sp.password." + user);
    }

    /**
     * Stores the SP user's password as a SHA-512 crypt(3) string with a new salt.
     */
    public static void saveSPCredentialsInLockBox(String user, String password) throws BaseException {
        try {
            LockBox<String> box = LockBoxFactory.getInstance("lockbox");
            box.put("sp.password." + user, Crypt.crypt(password));
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    /**
     * The mapped user's credentials for the array at that IP address, or null.
     */
    public static SPTPDTrustedCredentials getArrayCredentialsFromLockBox(String mappedUser, String arrayIp)
        throws BaseException {
        return read("sp.arraycredentials." + mappedUser + "." + arrayIp);
    }

    private static <T> T read(String key) throws BaseException {
        try {
            LockBox<T> box = LockBoxFactory.getInstance("lockbox");
            return box.get(key);
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }
}
