/* Replacement for the missing shared server module (com.hp.tpd.share): the body of a server settings update. */
package com.hp.tpd.share.config.model;

import org.codehaus.jackson.annotate.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings to change, as a name/value map: {@code {"settings": {"connections.maxNumber": "4"}}}.
 */
public class ServerConfigSetV1 {

    private Map<String, String> settings = new LinkedHashMap<>();

    /**
     * The settings to change, by name.
     */
    @JsonProperty("settings")
    public Map<String, String> getSettings() {
        return settings;
    }

    /**
     * Sets the settings to change.
     */
    @JsonProperty("settings")
    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }
}
