/*
 * Holds one session's summary as a plain mutable bean: id, user, client address, login time, idle
 * time, admin flag and two locale strings. Every getter returns exactly what its setter last
 * stored, and each field is null, zero or false until it is set. Nothing in the bean checks or
 * converts its values.
 */
package com.hp.tpd.foundation.web.v1.wrappers.session;

import com.hp.tpd.foundation.web.v1.model.session.SessionInfoV1;
import com.hp.tpd.share.dates.LocalizedCalendar;

/**
 * Bean of one row of the list of sessions.
 */
public class SessionInfoWrapperV1 implements SessionInfoV1 {

    private String id;

    private String userName;

    private String clientIP;

    /**
     * Stored as the LocalizedCalendar it is given, with no copy made.
     */
    private LocalizedCalendar loginDate;

    /**
     * The value is stored as given; its unit comes from whoever calls setIdleTime.
     */
    private long idleTime;

    private boolean localAdmin;

    /**
     * Both locale fields are plain strings that this class does not parse or check.
     */
    private String locale;

    private String formatLocale;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getClientIP() {
        return clientIP;
    }

    @Override
    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    @Override
    public LocalizedCalendar getLoginDate() {
        return loginDate;
    }

    @Override
    public void setLoginDate(LocalizedCalendar loginDate) {
        this.loginDate = loginDate;
    }

    @Override
    public long getIdleTime() {
        return idleTime;
    }

    @Override
    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }

    @Override
    public boolean isLocalAdmin() {
        return localAdmin;
    }

    /**
     * The setter name does not match the isLocalAdmin getter. By JavaBeans naming the setter
     * defines a property called isLocalAdmin, while the getter defines one called localAdmin.
     */
    @Override
    public void setIsLocalAdmin(boolean isLocalAdmin) {
        this.localAdmin = isLocalAdmin;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public void setLocale(String locale) {
        this.locale = locale;
    }

    @Override
    public String getFormatLocale() {
        return formatLocale;
    }

    @Override
    public void setFormatLocale(String formatLocale) {
        this.formatLocale = formatLocale;
    }
}
