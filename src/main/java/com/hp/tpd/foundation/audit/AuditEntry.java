package com.hp.tpd.foundation.audit;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * One audit log entry: who did what to which object, with what result. Written to and read from
 * the audit log as JSON; the fields are the JSON properties.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class AuditEntry {

    /**
     * The field names are the JSON property names. Renaming one changes the log format, and lines
     * already written would no longer read into this class.
     */
    private String systemName;
    private String clientAddress;
    private String user;
    private String userSession;
    private String operation;
    private String objectType;
    private String category;
    private String objectName;
    private String result;
    private String severity;
    private String msg;
    /**
     * No setter or constructor sets this field, so it is true only when read so from JSON and
     * false in every entry made in code.
     */
    private boolean localOnly;

    /**
     * An empty entry, for JSON reading.
     */
    public AuditEntry() {
    }

    /**
     * An entry without client address and category.
     */
    public AuditEntry(String systemName, String user, String userSession, String operation, String objectType,
            String objectName, String result, String severity, String msg) {
        // Puts msg before severity to match the full form's order, so each value lands in the
        // right field. Client address and category stay null.
        this(systemName, null, user, userSession, operation, objectType, null, objectName, result, msg, severity);
    }

    /**
     * A full entry. Note that message and severity come in the opposite order to the short form.
     */
    public AuditEntry(String systemName, String clientAddress, String user, String userSession, String operation,
            String objectType, String category, String objectName, String result, String msg, String severity) {
        this.systemName = systemName;
        this.clientAddress = clientAddress;
        this.user = user;
        this.userSession = userSession;
        this.operation = operation;
        this.objectType = objectType;
        this.category = category;
        this.objectName = objectName;
        this.result = result;
        this.msg = msg;
        this.severity = severity;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUserSession(String userSession) {
        this.userSession = userSession;
    }

    public String getOperation() {
        return operation;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * True when the entry is kept in the local log only and not forwarded.
     */
    public boolean isLocalOnly() {
        return localOnly;
    }
}
