package com.hp.tpd.foundation.audit.server;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Appends audit entries to the local audit log, logs/audit.log under the data directory, one JSON
 * entry a line.
 */
public final class AuditLogWriter {

    /** Held while the log file is written or read. */
    static final Object FILE_LOCK = new Object();

    /**
     * Shared with AuditLogReader, so entries are read back with the same mapping they were written
     * with.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    private AuditLogWriter() {
    }

    /**
     * Appends the entry, as it is now, to the audit log.
     */
    public static void log(AuditEntry entry) throws BaseException {
        synchronized (FILE_LOCK) {
            try {
                // Append mode with a trailing newline keeps exactly one JSON entry per line, which
                // the reader depends on.
                FileUtils.writeStringToFile(auditFile(), MAPPER.writeValueAsString(entry) + "\n", StandardCharsets.UTF_8,
                        true);
            } catch (IOException e) {
                throw new BaseException(e);
            }
        }
    }

    /**
     * The audit log file, under the data directory as it is set now.
     */
    static File auditFile() {
        // Resolved on each call, so a change to the data directory moves later writes and reads.
        return new File(ServerConfig.getDataDirectory(), "logs/audit.log");
    }
}
