package com.hp.tpd.foundation.logic.interfaces;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.web.v1.model.tclapi.TclApiEntryV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logic.module.LogicModule;

import java.net.URI;
import java.util.List;

/**
 * Audit logging logic
 */
public interface AuditLogLogic extends LogicModule {
    /**
     * Returns the TCL TPD entries in the audit log as list of AuditEntry.
     */
    List<AuditEntry> getEntries(URI baseURI, String sessionId)
            throws BaseException;

    /**
     * Add an entry
     * 
     * @param baseURI
     * @param sessionId
     * @param localChallenge
     * @param entry
     */
    void addEntry(URI baseURI, String sessionId, String localChallenge, AuditEntry entry)
            throws BaseException;

    /**
     * Returns the TCL Foundation (core) entries in the audit log as a list TclApiEntryV1.
     */
    List<TclApiEntryV1> getTclApiEntries(URI baseURI, String sessionId) throws BaseException;

    /**
     * Returns the TCL Foundation (core) entries in the audit log as a list TclApiEntryV1, only
     * those of the array with the given IP address.
     */
    List<TclApiEntryV1> getTclApiEntries(URI baseURI, String sessionId, String systemIpAddress)
            throws BaseException;
}
