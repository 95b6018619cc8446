package com.hp.tpd.foundation.audit.server;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.share.BaseException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Reads the local audit log written by {@link AuditLogWriter}.
 */
public class AuditLogReader {

    /**
     * Every entry of the audit log, oldest first; empty when nothing was written yet.
     */
    public List<AuditEntry> listAllEntries() throws BaseException {
        List<AuditEntry> entries = new ArrayList<>();
        // Uses the writer's lock, so a line still being appended is never read half-written.
        synchronized (AuditLogWriter.FILE_LOCK) {
            File file = AuditLogWriter.auditFile();
            if (!file.exists()) {
                return entries;
            }
            try {
                for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                    // Blank lines are skipped. Any other line that does not parse as an entry
                    // fails the whole read with a BaseException.
                    if (!line.trim().isEmpty()) {
                        entries.add(AuditLogWriter.MAPPER.readValue(line, AuditEntry.class));
                    }
                }
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }
        return entries;
    }
}
