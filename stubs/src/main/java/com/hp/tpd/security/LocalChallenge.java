/* Replacement for the missing shared server module (com.hp.tpd.security): checks the local challenge that proves a caller runs on this server. */
package com.hp.tpd.security;

import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The local challenge: a secret kept in the lockbox "lockbox" under {@code local_audit_challenge}.
 */
public final class LocalChallenge {

    private LocalChallenge() {
    }

    /**
     * Accepts the challenge only when it equals the stored one; otherwise a 403.
     */
    public static void verify(String challenge) throws BaseException {
        String expected;
        try {
            LockBox<String> box = LockBoxFactory.getInstance("lockbox");
            expected = box.get("local_audit_challenge");
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
        if (expected == null || challenge == null || !MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.UTF_8), challenge.getBytes(StandardCharsets.UTF_8))) {
            throw new BaseException("Invalid local challenge", 403)
                .setExtendedErrorMessage("Security.InvalidChallenge");
        }
    }
}
