/* Replacement for the missing shared server module (com.hp.tpd.share): the server settings as shown by the REST API. */
package com.hp.tpd.share.config.model;

import org.codehaus.jackson.annotate.JsonProperty;

import java.util.Map;
import java.util.TreeMap;

/**
 * The server settings, as a name/value map: {@code {"settings": {"connections.maxNumber": "4", ...}}}.
 */
public class ServerConfigV1 {

    private final Map<String, String> settings;

    /**
     * Configuration made of the given settings.
     */
    public ServerConfigV1(Map<String, String> settings) {
        this.settings = new TreeMap<>(settings);
    }

    /**
     * The settings by name.
     */
    @JsonProperty("settings")
    public Map<String, String> getSettings() {
        return settings;
    }
}
