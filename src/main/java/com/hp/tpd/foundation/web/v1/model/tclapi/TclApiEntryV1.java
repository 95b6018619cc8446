package com.hp.tpd.foundation.web.v1.model.tclapi;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One line of the array CLI (TCL API) audit log.
 */
public interface TclApiEntryV1 {

    /**
     * The date is a plain string, not a LocalizedCalendar like the session login date.
     */
    @JsonProperty("date")
    String getDate();

    @JsonProperty("systemIpAddress")
    String getSystemIpAddress();

    @JsonProperty("serialNumber")
    String getSerialNumber();

    @JsonProperty("userName")
    String getUserName();

    @JsonProperty("message")
    String getMessage();
}
