package com.hp.tpd.foundation.audit.server;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Appends audit entries to the local audit log, logs/audit.log under the data directory, one JSON
 * entry a line. The session token is not written in clear: only a short digest of it, enough to
 * tell the entries of one session from another.
 */
public final class AuditLogWriter {

    /** Held while the log file is written or read. */
    static final Object FILE_LOCK = new Object();

    static final ObjectMapper MAPPER = new ObjectMapper();

    private AuditLogWriter() {
    }

    /**
     * Appends the entry, as it is now, to the audit log.
     */
    public static void log(AuditEntry entry) throws BaseException {
        ObjectNode node = MAPPER.valueToTree(entry);
        JsonNode session = node.get("userSession");
        if (session != null && !session.isNull()) {
            node.put("userSession", "sha256:" + DigestUtils.sha256Hex(session.getTextValue()).substring(0, 16));
        }
        synchronized (FILE_LOCK) {
            try {
                FileUtils.writeStringToFile(auditFile(), MAPPER.writeValueAsString(node) + "\n", StandardCharsets.UTF_8,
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
        return new File(ServerConfig.getDataDirectory(), "logs/audit.log");
    }
}
