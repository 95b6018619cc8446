/*
 * Uses the shared test data directory and the logged-in admin to check three things. Logins and
 * logouts appear in the audit log, and entries can be read back. Outside callers can add entries
 * only with the local audit challenge. TCL API lines logged for connected arrays can be read in
 * full or filtered by array address. Each check is made through DeviceAuditLogLogicV1 with a token
 * from the session logic.
 */
package com.hp.tpd.foundation.logic.tpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.FoundationTestSupport;
import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.web.v1.model.tclapi.TclApiEntryV1;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The audit log written by the modules and by addEntry, and the arrays' TCL API entries. */
class DeviceAuditLogLogicV1Test extends FoundationTestSupport {

    /**
     * A new instance for each test; any shared state comes from the static setup in
     * FoundationTestSupport.
     */
    private final DeviceAuditLogLogicV1 auditLogic = new DeviceAuditLogLogicV1();

    /**
     * Matches only entries whose user is ADMIN, with the given operation, object type and result
     * all equal.
     */
    private static boolean has(List<AuditEntry> entries, String operation, String objectType, String result) {
        return entries.stream().anyMatch(entry -> ADMIN.equals(entry.getUser()) && operation.equals(
                entry.getOperation()) && objectType.equals(entry.getObjectType()) && result.equals(entry.getResult()));
    }

    @Test
    void loginAndLogoutAreAuditedAndRead() throws Exception {
        String token = loginAdmin();
        // The logout must happen before the read, because the read expects to find its DELETE
        // entry.
        sessionLogic.remove(BASE_URI, token);
        // A second login is needed because the first token is no longer valid after the logout.
        String reader = loginAdmin();
        List<AuditEntry> entries = auditLogic.getEntries(BASE_URI, reader);
        assertTrue(has(entries, "CREATE", "UserSession", "SUCCESS"), entries.toString());
        assertTrue(has(entries, "DELETE", "UserSession", "SUCCESS"), entries.toString());
        // The removed token is refused with 401 and Foundation.0004, which shows that logout
        // invalidates it.
        assertFails(401, "Foundation.0004", () -> auditLogic.getEntries(BASE_URI, token));
    }

    @Test
    void addEntryNeedsTheLocalChallenge() throws Exception {
        String reader = loginAdmin();
        // The entry's user is ADMIN, so the has helper can find it after it is added.
        AuditEntry entry = new AuditEntry("n/a", ADMIN, null, "EXPORT", "Report", "r1", "SUCCESS", "INFO", "test");
        // The wrong challenge gives 403, and the check in the next line shows that nothing was
        // written.
        assertFails(403, null, () -> auditLogic.addEntry(BASE_URI, reader, "wrong-challenge", entry));
        assertFalse(has(auditLogic.getEntries(BASE_URI, reader), "EXPORT", "Report", "SUCCESS"));
        auditLogic.addEntry(BASE_URI, reader, CHALLENGE, entry);
        assertTrue(has(auditLogic.getEntries(BASE_URI, reader), "EXPORT", "Report", "SUCCESS"));
    }

    @Test
    void tclApiEntriesAreReadInAllAndByArray() throws Exception {
        // Connecting both arrays first gives each one log lines, including the Connected message
        // checked below.
        connect("127.0.0.5");
        connect("127.0.0.6");
        // Appends a line in the log's format: a bracketed date, a bracketed address with the
        // serial in parentheses, a bracketed user, then the message. The message keeps its own
        // brackets around cpg1.
        Files.writeString(new File(dataDirectory, "InFormMC/log/tclapi.audit").toPath(),
                "[2024-05-01 10:15:30] [127.0.0.6 (0000006)] [admin] setvv -snp_cpg [cpg1] vv1\n",
                StandardOpenOption.APPEND);
        String token = loginAdmin();
        List<TclApiEntryV1> all = auditLogic.getTclApiEntries(BASE_URI, token);
        // The unfiltered read covers both addresses; distinct and sorted give a stable list to
        // compare.
        assertEquals(List.of("127.0.0.5", "127.0.0.6"),
                all.stream().map(TclApiEntryV1::getSystemIpAddress).distinct().sorted().toList());
        List<TclApiEntryV1> five = auditLogic.getTclApiEntries(BASE_URI, token, "127.0.0.5");
        for (TclApiEntryV1 entry : five) {
            assertEquals(List.of("127.0.0.5", "0000005", "admin"),
                    List.of(entry.getSystemIpAddress(), entry.getSerialNumber(), entry.getUserName()));
            // The date must be in yyyy-MM-dd HH:mm:ss form, with the brackets removed.
            assertTrue(entry.getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), entry.getDate());
        }
        assertTrue(five.stream().anyMatch(entry -> entry.getMessage().startsWith("Connected")), five.toString());
        // The inner brackets of the appended message survive parsing unchanged.
        assertTrue(auditLogic.getTclApiEntries(BASE_URI, token, "127.0.0.6").stream()
                .anyMatch(entry -> entry.getMessage().equals("setvv -snp_cpg [cpg1] vv1")));
        // An address that has no log lines gives an empty list, not an error.
        assertTrue(auditLogic.getTclApiEntries(BASE_URI, token, "127.0.0.7").isEmpty());
    }
}
