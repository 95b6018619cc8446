/*
 * Holds one session's record: token, TPDArrayUser permissions keyed by string, locale, optional
 * context, creation time, client IP and credentials. Records are made only through the nested
 * Builder, whose build() goes through the private constructor that rejects nulls. To change a
 * session, buildFrom() copies a record into a Builder; chained setters then adjust it and build()
 * makes a new record. The token doubles as the record's UID.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.google.common.base.Preconditions;
import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.share.locale.SessionLocale;
import com.tpd.inform.api.direct.TPDSessionCredentials;
import com.tpd.inform.data.user.TPDArrayUser;
import com.tpd.inform.datastore.HasUID;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

class SessionData implements HasUID {
    private final String sessionToken;
    public final Map<String, TPDArrayUser> permissions;
    public final SessionLocale sessionLocale;

    /**
     * This is the only field the constructor does not check, so it may be null.
     */
    public final SessionContextV1 sessionContext;
    public final Calendar creationDate;
    public final String clientIP;
    public final TPDSessionCredentials credentials;

    private SessionData(final Builder builder) {
        // Each checkNotNull throws NullPointerException at the first null field, so every value
        // except sessionContext must be set before build(). For example, new Builder("t").build()
        // passes the token and the default empty permissions map, then fails at the sessionLocale
        // check.
        Preconditions.checkNotNull(builder.sessionToken);
        Preconditions.checkNotNull(builder.permissions);
        Preconditions.checkNotNull(builder.sessionLocale);
        Preconditions.checkNotNull(builder.creationDate);
        Preconditions.checkNotNull(builder.clientIP);
        Preconditions.checkNotNull(builder.credentials);

        this.sessionToken = builder.sessionToken;
        this.permissions = builder.permissions;
        this.sessionLocale = builder.sessionLocale;
        this.sessionContext = builder.sessionContext;
        this.creationDate = builder.creationDate;
        this.clientIP = builder.clientIP;
        this.credentials = builder.credentials;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public Map<String, TPDArrayUser> getPermissions() {
        return permissions;
    }

    public SessionLocale getSessionLocale() {
        return sessionLocale;
    }

    public SessionContextV1 getSessionContext() {
        return sessionContext;
    }

    public Calendar getCreationDate() {
        return creationDate;
    }

    public String getClientIP() {
        return clientIP;
    }

    public TPDSessionCredentials getCredentials() {
        return credentials;
    }

    @Override
    public String getUID() {
        // Returns the token, so two records built with the same token report the same UID.
        return this.sessionToken;
    }

    public static Builder Builder() {
        return new Builder();
    }

    public Builder buildFrom() {
        return new Builder(this);
    }

    public static class Builder {
        public String sessionToken;
        /**
         * Starts as an empty map, so permissions only blocks build() if setPermissions(null) is
         * called.
         */
        public Map<String, TPDArrayUser> permissions = new HashMap<String, TPDArrayUser>();
        public SessionLocale sessionLocale;
        public SessionContextV1 sessionContext;
        public Calendar creationDate;
        public String clientIP;
        public TPDSessionCredentials credentials;

        public Builder() {
        }

        public Builder(final String sessionToken) {
            this.sessionToken = sessionToken;
        }

        /**
         * The permissions map is copied into a new HashMap, so adding entries through this Builder
         * leaves the parent's map alone. Every other field, including the mutable Calendar, is
         * shared by reference. The null check cannot fire for a built parent, because the
         * constructor rejects a null map.
         */
        public Builder(final SessionData parent) {
            this.sessionToken = parent.sessionToken;
            if (parent.permissions != null) {
                this.permissions = new HashMap<String, TPDArrayUser>(parent.permissions);
            }
            this.sessionLocale = parent.sessionLocale;
            this.sessionContext = parent.sessionContext;
            this.creationDate = parent.creationDate;
            this.clientIP = parent.clientIP;
            this.credentials = parent.credentials;
        }

        public SessionData build() {
            return new SessionData(this);
        }

        public Builder setSessionToken(String sessionToken) {
            this.sessionToken = sessionToken;
            return this;
        }

        public Builder setPermissions(Map<String, TPDArrayUser> permissions) {
            // Stores the caller's map itself, not a copy. build() hands that same map to the
            // record, so later changes to it show in the public permissions field.
            this.permissions = permissions;
            return this;
        }

        public Builder setSessionLocale(SessionLocale sessionLocale) {
            this.sessionLocale = sessionLocale;
            return this;
        }

        public Builder setSessionContext(SessionContextV1 sessionContext) {
            this.sessionContext = sessionContext;
            return this;
        }

        public Builder setCreationDate(Calendar creationDate) {
            this.creationDate = creationDate;
            return this;
        }

        public Builder setClientIP(String clientIP) {
            this.clientIP = clientIP;
            return this;
        }

        public Builder setCredentials(TPDSessionCredentials credentials) {
            this.credentials = credentials;
            return this;
        }

    }
}
