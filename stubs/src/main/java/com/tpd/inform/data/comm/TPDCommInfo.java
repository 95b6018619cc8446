/* Stand-in for the missing array client library (com.tpd.inform): one live connection to an array. */
package com.tpd.inform.data.comm;

/**
 * A live connection: the array's address, its UID and the user that opened it.
 */
public class TPDCommInfo {

    private final String connectionIP;
    private final String arrayUID;
    private final String userName;

    /**
     * Creates the connection record.
     */
    public TPDCommInfo(String connectionIP, String arrayUID, String userName) {
        this.connectionIP = connectionIP;
        this.arrayUID = arrayUID;
        this.userName = userName;
    }

    /**
     * Returns the array's IP address.
     */
    public String getConnectionIP() {
        return connectionIP;
    }

    /**
     * Returns the array's UID.
     */
    public String getArrayUID() {
        return arrayUID;
    }

    /**
     * Returns the user that opened the connection.
     */
    public String getUserName() {
        return userName;
    }
}
