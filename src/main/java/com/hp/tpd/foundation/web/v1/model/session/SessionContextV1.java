package com.hp.tpd.foundation.web.v1.model.session;

import com.tpd.inform.data.user.TPDArrayUser;

import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The state of one login session: its public id, the systems it may see and has selected, its
 * locales and its idle timeout.
 */
public interface SessionContextV1 {

    /**
     * Idle timeout, in minutes, of a session whose login named none.
     */
    int DEFAULT_SESSION_TIMEOUT = 30;

    /**
     * The public id of the session (not its token).
     */
    @JsonProperty("id")
    String getId();

    /**
     * Both accessors carry the JSON name, so the id is read from JSON as well as written. The flag
     * setters below are ignored instead.
     */
    @JsonProperty("id")
    void setId(String id);

    /**
     * Whether the session belongs to the local administrator. The flag is set by the server only:
     * it is shown in JSON but never read from it.
     */
    @JsonProperty("localAdmin")
    boolean isLocalAdmin();

    @JsonIgnore
    void setIsLocalAdmin(boolean isLocalAdmin);

    /**
     * Whether this is an internal (background) session, which gets no GUI activity or
     * notifications. Set by the server only, like the local admin flag.
     */
    @JsonProperty("internal")
    boolean isInternal();

    /**
     * Ignored on input like setIsLocalAdmin, so a posted body cannot change the flag.
     */
    @JsonIgnore
    void setIsInternal(boolean isInternal);

    /**
     * The language tag of the session's locale, e.g. "en-US".
     */
    @JsonProperty("locale")
    String getLocale();

    @JsonProperty("locale")
    void setLocale(String locale);

    /**
     * The language tag used to format dates and numbers.
     */
    @JsonProperty("formatLocale")
    String getFormatLocale();

    @JsonProperty("formatLocale")
    void setFormatLocale(String formatLocale);

    /**
     * Minutes of idleness after which the session is logged out.
     */
    @JsonProperty("sessionTimeout")
    int getSessionTimeout();

    @JsonProperty("sessionTimeout")
    void setSessionTimeout(int sessionTimeout);

    /**
     * The live, mutable set of selected system WWNs; never null.
     */
    @JsonProperty("selectedSystems")
    Set<String> getSelectedSystems();

    /**
     * JSON may replace the whole set. To keep the getter never null, an implementation turns null
     * into an empty set.
     */
    @JsonProperty("selectedSystems")
    void setSelectedSystems(Set<String> selectedSystems);

    /**
     * The live, mutable set of system WWNs the session may see; never null.
     */
    @JsonProperty("availableSystems")
    Set<String> getAvailableSystems();

    /**
     * Same null rule as setSelectedSystems.
     */
    @JsonProperty("availableSystems")
    void setAvailableSystems(Set<String> availableSystems);

    /**
     * Sets the array UID to mapped array user map of a service processor session. Never shown, as
     * it holds passwords.
     */
    @JsonIgnore
    void setUID2MappedCred(Map<String, TPDArrayUser> uid2MappedCred);

    /**
     * Drops the system from the selected and available systems.
     */
    void removeArray(String systemWwn);
}
