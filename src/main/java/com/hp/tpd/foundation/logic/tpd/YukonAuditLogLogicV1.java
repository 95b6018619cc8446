package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.share.BaseException;

import java.net.URI;

/**
 * Audit logic that records every entry through the parent first, then forwards entries not marked
 * local-only.
 */
public class YukonAuditLogLogicV1 extends DeviceAuditLogLogicV1 {

    @Override
    public void addEntry(final URI reqBaseURI, final String userSessionToken,
            final String localChallenge, final AuditEntry auditEntry) throws BaseException {

        // First add the entry locally.
        super.addEntry(reqBaseURI, userSessionToken, localChallenge, auditEntry);

        // If the audit entry is flagged as "local only" then just return here.
        if (auditEntry.isLocalOnly()) {
            // Local-only entries stop here, after the local write has already happened.
            return;
        }

        // Otherwise send the entry to Yukon.
        sendEntryToYukon(reqBaseURI, userSessionToken, auditEntry);
    }

    /**
     * Has an empty body, so forwarding currently does nothing.
     */
    private void sendEntryToYukon(final URI reqBaseURI, final String userSessionToken,
            final AuditEntry auditEntry) throws BaseException {
    }

}
