/*
 * Checks the static rules in LogicUtil by calling them directly, with no login or data directory.
 * It covers password rules, admin user-name rules, picking a user name from a certificate subject
 * with a pattern, and the logic prepender map. Each rejected value must fail with HTTP 400 and a
 * specific message id.
 */
package com.hp.tpd.foundation.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.tpd.share.BaseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The password and user-name rules, the user name taken from a certificate subject and the logic
 * prepender.
 */
class LogicUtilTest {

    /**
     * Requires both the 400 status and the message id, so a rejection for some other reason still
     * fails the test.
     */
    private static void assertRejected(String messageId, Executable call) {
        BaseException e = assertThrows(BaseException.class, call);
        assertEquals(400, e.getHttpStatusCode());
        assertEquals(messageId, e.getExtendedErrorMessage().getMessageId());
    }

    @Test
    void passwordNeedsLengthAndFourCharacterClasses() throws BaseException {
        // "Admin-pw1" has 9 characters and all four character classes. The 32-character string
        // passes, while "Ad-pw1" with 6 characters and the 33-character string with x added are
        // refused, which brackets the length limits.
        LogicUtil.validateCredential("Admin-pw1");
        LogicUtil.validateCredential("Aa1!Aa1!Aa1!Aa1!Aa1!Aa1!Aa1!Aa1!");
        // After null and the two length cases, each remaining string is missing exactly one class:
        // lower case, upper case, a digit, or a special character.
        for (String bad : new String[] {null, "Ad-pw1", "Aa1!Aa1!Aa1!Aa1!Aa1!Aa1!Aa1!Aa1!x", "admin-pw1",
            "ADMIN-PW1", "Admin-pwd", "Adminpw12"}) {
            assertRejected("Foundation.0034", () -> LogicUtil.validateCredential(bad));
        }
    }

    @Test
    void userNameNeedsLengthAndNoSpace() throws BaseException {
        // Two characters pass and one fails. The rejected long name has 33 characters, and "an
        // admin" fails because of its space.
        LogicUtil.validateAdminUsername("ab");
        for (String bad : new String[] {null, "a", "a23456789012345678901234567890123", "an admin"}) {
            assertRejected("Foundation.0033", () -> LogicUtil.validateAdminUsername(bad));
        }
    }

    @Test
    void userNameFromCertificateSubject() {
        String subject = "CN=alice,OU=storage,O=Example";
        // The starred attribute marks whose value is returned: CN gives alice, and OU in the next
        // line gives storage.
        assertEquals("alice", LogicUtil.parseUsernameFromSubject(subject, "CN*"));
        assertEquals("storage", LogicUtil.parseUsernameFromSubject(subject, "CN,OU*,O"));
        // Both patterns give null. The first names a C attribute that the subject lacks, and the
        // second leaves out the subject's O, so the listed attributes must match the subject's.
        assertNull(LogicUtil.parseUsernameFromSubject(subject, "CN*,C,O"));
        assertNull(LogicUtil.parseUsernameFromSubject(subject, "CN*,OU"));
    }

    @Test
    void logicPrependerIsTheDeviceSet() {
        // The Prepend key maps to Device.
        assertEquals("Device", LogicUtil.getLogicPrependers().get("Prepend"));
    }
}
