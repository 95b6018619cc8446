package com.hp.tpd.foundation.web.v1.wrappers.tclapi;

import com.hp.tpd.foundation.web.v1.model.tclapi.TclApiEntryV1;

/**
 * One parsed line of the TCL API audit log, kept as read.
 */
public class TclApiEntryWrapperV1 implements TclApiEntryV1 {

    /**
     * Kept as the text read from the log, not parsed. The tests expect the form yyyy-MM-dd
     * HH:mm:ss.
     */
    private final String date;

    private final String systemIpAddress;

    /**
     * Held as a String, so leading zeros such as "0000006" survive.
     */
    private final String serialNumber;

    private final String userName;

    private final String message;

    /**
     * An entry of the given date, array IP address and serial number, user and message.
     */
    public TclApiEntryWrapperV1(String date, String systemIpAddress, String serialNumber, String userName,
            String message) {
        // All fields are final, so an entry never changes after it is built.
        this.date = date;
        this.systemIpAddress = systemIpAddress;
        this.serialNumber = serialNumber;
        this.userName = userName;
        this.message = message;
    }

    @Override
    public String getDate() {
        return date;
    }

    @Override
    public String getSystemIpAddress() {
        return systemIpAddress;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
