package com.hp.tpd.foundation.web.v1.wrappers.session;

import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.tpd.inform.data.user.TPDArrayUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Bean of a session context. The system sets start empty and are never null.
 */
public class SessionContextWrapperV1 implements SessionContextV1 {

    private String id;

    /**
     * The two flags are set by the server only; the annotation keeps Jackson from filling them
     * from JSON through the fields.
     */
    @JsonIgnore
    private boolean localAdmin;

    @JsonIgnore
    private boolean internal;

    private String locale;

    private String formatLocale;

    private int sessionTimeout = DEFAULT_SESSION_TIMEOUT;

    private Set<String> selectedSystems = new HashSet<String>();

    private Set<String> availableSystems = new HashSet<String>();

    private Map<String, TPDArrayUser> uid2MappedCred;

    /**
     * A fresh context with no systems and the default timeout.
     */
    public SessionContextWrapperV1() {
    }

    /**
     * A copy of the given context; the copy shares no set or map with the source.
     */
    public SessionContextWrapperV1(SessionContextV1 source) {
        // Fields are copied directly. The system sets go through the setters as fresh HashSets, so
        // changes to the copy never reach the source. The source's getters must not return null
        // sets.
        id = source.getId();
        localAdmin = source.isLocalAdmin();
        internal = source.isInternal();
        locale = source.getLocale();
        formatLocale = source.getFormatLocale();
        sessionTimeout = source.getSessionTimeout();
        setSelectedSystems(new HashSet<String>(source.getSelectedSystems()));
        setAvailableSystems(new HashSet<String>(source.getAvailableSystems()));
        // SessionContextV1 has no getter for the credential map, so it is copied only from another
        // SessionContextWrapperV1. The map is new, but the TPDArrayUser values are shared.
        if (source instanceof SessionContextWrapperV1 && ((SessionContextWrapperV1) source).uid2MappedCred != null) {
            uid2MappedCred = new HashMap<String, TPDArrayUser>(((SessionContextWrapperV1) source).uid2MappedCred);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean isLocalAdmin() {
        return localAdmin;
    }

    @Override
    public void setIsLocalAdmin(boolean isLocalAdmin) {
        this.localAdmin = isLocalAdmin;
    }

    @Override
    public boolean isInternal() {
        return internal;
    }

    @Override
    public void setIsInternal(boolean isInternal) {
        this.internal = isInternal;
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

    @Override
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    @Override
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    @Override
    public Set<String> getSelectedSystems() {
        return selectedSystems;
    }

    /**
     * Keeps the given set itself; null means none.
     */
    @Override
    public void setSelectedSystems(Set<String> selectedSystems) {
        // The caller's set is kept, not copied, so later changes to it show in this context.
        this.selectedSystems = selectedSystems != null ? selectedSystems : new HashSet<String>();
    }

    @Override
    public Set<String> getAvailableSystems() {
        return availableSystems;
    }

    /**
     * Keeps the given set itself; null means none.
     */
    @Override
    public void setAvailableSystems(Set<String> availableSystems) {
        this.availableSystems = availableSystems != null ? availableSystems : new HashSet<String>();
    }

    @Override
    public void setUID2MappedCred(Map<String, TPDArrayUser> uid2MappedCred) {
        // Stored as given, not copied; null is allowed.
        this.uid2MappedCred = uid2MappedCred;
    }

    @Override
    public void removeArray(String systemWwn) {
        // A WWN in neither set is a no-op.
        selectedSystems.remove(systemWwn);
        availableSystems.remove(systemWwn);
    }
}
