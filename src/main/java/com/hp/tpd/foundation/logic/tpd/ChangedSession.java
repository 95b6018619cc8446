/*
 * Immutable record of one changed session, holding its token, IP address, system WWN, locale and
 * reason as set once by the constructor.
 */
package com.hp.tpd.foundation.logic.tpd;

/**
 * Contains the data for a session that has changed.
 *
 */
public class ChangedSession {

    private final String sessionToken;
    private final String ipAddress;
    private final String systemWwn;
    private final String locale;
    private final String reason;

    public ChangedSession(final String sessionToken, final String ipAddress, final String systemWwn,
        final String locale, final String reason) {
        this.sessionToken = sessionToken;
        this.ipAddress = ipAddress;
        this.systemWwn = systemWwn;
        this.locale = locale;
        this.reason = reason;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSystemWwn() {
        return systemWwn;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getLocale() {
        return locale;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // Joins all five fields with colons in constructor order, and a null field appears as the
        // text null, so a field that itself contains a colon makes the result ambiguous to split.
        return sessionToken + ":" + ipAddress + ":" + systemWwn + ":" + locale + ":" + reason;
    }

}
