/*
 * Declares one row of the session list as getter and setter pairs. Jackson writes each value under
 * the name in its getter's @JsonProperty. The setters have no annotation and let server code fill
 * in a row.
 */
package com.hp.tpd.foundation.web.v1.model.session;

import com.hp.tpd.share.dates.LocalizedCalendar;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One row of the list of sessions.
 */
public interface SessionInfoV1 {

    @JsonProperty("id")
    String getId();

    void setId(String id);

    @JsonProperty("userName")
    String getUserName();

    void setUserName(String userName);

    @JsonProperty("clientIP")
    String getClientIP();

    void setClientIP(String clientIP);

    @JsonProperty("loginDate")
    LocalizedCalendar getLoginDate();

    void setLoginDate(LocalizedCalendar loginDate);

    /**
     * Seconds since the session was last used.
     */
    @JsonProperty("idleTime")
    long getIdleTime();

    /**
     * The value is in seconds, not minutes. For example, a session last used two minutes ago
     * reports 120.
     */
    void setIdleTime(long idleTime);

    @JsonProperty("localAdmin")
    boolean isLocalAdmin();

    void setIsLocalAdmin(boolean isLocalAdmin);

    @JsonProperty("locale")
    String getLocale();

    void setLocale(String locale);

    @JsonProperty("formatLocale")
    String getFormatLocale();

    void setFormatLocale(String formatLocale);
}
