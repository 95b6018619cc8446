/*
 * Tests DeviceServerConfigLogicV1 against ServerConfig and the server.properties file under the
 * data directory. An admin update must show up in four places: the returned settings, a fresh
 * read, ServerConfig's integer lookup and the file on disk. Calls by the array user bob get 403
 * Foundation.0020 and leave the stored value as it was.
 */
package com.hp.tpd.foundation.logic.tpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.tpd.foundation.FoundationTestSupport;
import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.converters.JsonActionParameters;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Server settings shown and changed by the local admin only, and a restart request, which
 * only audits and starts a thread that sleeps 30 s (it stops nothing), so it is safe to call here.
 */
class DeviceServerConfigLogicV1Test extends FoundationTestSupport {

    private final DeviceServerConfigLogicV1 configLogic = new DeviceServerConfigLogicV1();

    @Test
    void localAdminReadsAndUpdatesTheSettings() throws Exception {
        String admin = loginAdmin();
        // Setting values travel as JSON strings; ServerConfig reads "4" back as the integer 4,
        // with -1 returned only if the key is absent.
        String update = "{\"settings\":{\"connections.maxNumber\":\"4\"}}";
        assertEquals("4", configLogic.updateServerConfig(BASE_URI, admin, new JsonActionParameters<>(update))
                .getSettings().get("connections.maxNumber"));
        assertEquals("4", configLogic.getServerConfig(BASE_URI, admin).getSettings().get("connections.maxNumber"));
        assertEquals(4, ServerConfig.getValueAsInteger("connections.maxNumber", -1));
        assertTrue(Files.readString(new File(dataDirectory, "etc/server.properties").toPath())
                .contains("connections.maxNumber=4"));

        // bob's try to lower the value to 1 must fail; the final check shows 4 is still stored.
        connect("127.0.0.3");
        String bob = login("bob", "Bob-pw1!", false);
        String down = "{\"settings\":{\"connections.maxNumber\":\"1\"}}";
        assertFails(403, "Foundation.0020", () -> configLogic.getServerConfig(BASE_URI, bob));
        assertFails(403, "Foundation.0020",
                () -> configLogic.updateServerConfig(BASE_URI, bob, new JsonActionParameters<>(down)));
        assertFails(403, "Foundation.0020", () -> configLogic.restartService(BASE_URI, bob));
        assertEquals(4, ServerConfig.getValueAsInteger("connections.maxNumber", -1));
    }

    @Test
    void restartIsAuditedForTheLocalAdmin() throws Exception {
        String admin = loginAdmin();
        configLogic.restartService(BASE_URI, admin);
        // The restart is checked through the audit log, which must hold an entry with operation
        // SHUTDOWN.
        assertTrue(new DeviceAuditLogLogicV1().getEntries(BASE_URI, admin).stream().map(AuditEntry::getOperation)
                .anyMatch("SHUTDOWN"::equals));
        // An unknown token is refused with 401 before any restart is audited.
        assertFails(401, "Foundation.0004", () -> configLogic.restartService(BASE_URI, "no-such-session"));
    }
}
