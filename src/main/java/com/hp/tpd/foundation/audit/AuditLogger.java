package com.hp.tpd.foundation.audit;

import com.hp.tpd.foundation.logic.tpd.DeviceAuditLogLogicV1;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.hp.tpd.share.logger.Logger;

import java.net.URI;

/**
 * Records audit entries through the audit log logic, authenticated with the local audit
 * challenge. Never throws: a failure to audit is logged and the caller goes on.
 */
public final class AuditLogger {

    private static Logger logger = Logger.getLogger(AuditLogger.class);

    private AuditLogger() {
    }

    /**
     * Records the entry, as it is now, for the given session (which may be null).
     */
    public static void log(URI baseURI, String sessionToken, AuditEntry entry) {
        // Catches every Exception, so a lockbox that is missing or not prepared, or a failed
        // write, is only logged.
        try {
            LockBox<String> box = LockBoxFactory.getInstance("lockbox");
            // Null when the lockbox has no challenge yet, in which case the entry is passed on
            // with a null challenge.
            String localChallenge = box.get("local_audit_challenge");
            new DeviceAuditLogLogicV1().addEntry(baseURI, sessionToken, localChallenge, entry);
        } catch (Exception e) {
            logger.error("Failed to write audit entry", e);
        }
    }

    /**
     * Records the entry, as it is now, without a session (background work).
     */
    public static void log(URI baseURI, AuditEntry entry) {
        log(baseURI, null, entry);
    }
}
