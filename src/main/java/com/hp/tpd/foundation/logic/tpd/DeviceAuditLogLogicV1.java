/*
 * Serves the audit log in three ways: it reads stored entries through AuditLogReader, it appends
 * an entry through AuditLogWriter once a caller's challenge matches a secret kept in the lockbox,
 * and it lists TCL API audit lines parsed from a text data file. Both TCL API getters share
 * readFile, which re-reads and re-parses the whole file on every call. The per-system variant then
 * filters that list by IP address. Lockbox and file read failures are rethrown wrapped in
 * BaseException.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.audit.server.AuditLogReader;
import com.hp.tpd.foundation.audit.server.AuditLogWriter;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.AuditLogLogic;
import com.hp.tpd.foundation.web.v1.model.tclapi.TclApiEntryV1;
import com.hp.tpd.foundation.web.v1.wrappers.tclapi.TclApiEntryWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Implements device specific {@link AuditLogLogic} operations.
 *
 */
public class DeviceAuditLogLogicV1 implements AuditLogLogic {

    @Override
    public List<AuditEntry> getEntries(final URI reqBaseURI, final String sessionToken) throws BaseException {
        // The returned systems are discarded, so the call matters only for its effect: anything it
        // throws stops the read before any entry is returned.
        SessionCommunicator.getAccessibleSystems(reqBaseURI, sessionToken);

        AuditLogReader reader = new AuditLogReader();
        return reader.listAllEntries();
    }

    @Override
    public void addEntry(final URI reqBaseURI, final String userSessionToken, final String localChallenge,
        final AuditEntry entry) throws BaseException {

        try {
            // The challenge must equal the stored secret exactly; a missing secret or a null or
            // different challenge is rejected with 403 before anything is written.
            LockBox<String> box = LockBoxFactory.getInstance("lockbox");
            String localSecret = box.get("local_audit_challenge");
            if (localSecret == null || !localSecret.equals(localChallenge)) {
                throw new BaseException("Invalid local challenge", 403);
            }

            AuditLogWriter.log(entry);

        } catch (LockBoxException e) {
            // Lockbox failures surface as BaseException, so callers see one exception type whether
            // the secret was wrong or unreadable.
            throw new BaseException(e);
        }

    }

    @Override
    public List<TclApiEntryV1> getTclApiEntries(URI baseUri, String sessionToken) throws BaseException {

        // Returns every parsed line of the file; neither argument is used.
        return readFile();
    }

    @Override
    public List<TclApiEntryV1> getTclApiEntries(URI baseUri, String sessionToken, String systemIpAddress)
        throws BaseException {

        // Keeps entries whose IP, taken from the second bracketed field of the line, equals the
        // argument exactly; no match gives an empty list.
        return readFile().stream().filter(entry -> entry.getSystemIpAddress().equals(systemIpAddress))
            .collect(Collectors.toList());
    }

    private List<TclApiEntryV1> readFile() throws BaseException {

        try {
            List<String> lines = FileUtils.readLines(ServerConfig.getDataFile("InFormMC/log/tclapi.audit"));

            List<TclApiEntryV1> entries = new ArrayList<>();

            for (String line : lines) {
                // the message, the last field, may itself hold brackets
                String[] fields = line.split("]", 4);
                String date = fields[0].trim().replace("[", "");
                String arrayInfo = fields[1];
                String[] arrayFields = arrayInfo.split("\\(");
                String ipAddress = arrayFields[0].trim().replace("[", "");
                String serialNo = arrayFields[1].trim().replace(")", "");
                String username = fields[2].trim().replace("[", "");
                String message = fields[3].trim();

                entries.add(new TclApiEntryWrapperV1(date, ipAddress, serialNo, username, message));
            }

            return entries;

        } catch (IOException e) {
            // Only I/O failures are wrapped; parse errors from a malformed line propagate
            // unchanged and abort the whole read.
            throw new BaseException(e);
        }

    }

}
