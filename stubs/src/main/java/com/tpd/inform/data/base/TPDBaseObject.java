/* Stand-in for the missing array client library (com.tpd.inform): base of the objects an array holds. */
package com.tpd.inform.data.base;

import com.tpd.inform.util.TPDSPPlatform;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An object of an array, kept in the data store under its UID.
 */
public class TPDBaseObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String uid;
    private final String arrayUID;

    /**
     * Creates an object with its ID on the array, its store-wide UID and the UID of its array.
     */
    public TPDBaseObject(long id, String uid, String arrayUID) {
        this.id = id;
        this.uid = uid;
        this.arrayUID = arrayUID;
    }

    /**
     * Returns the UID of the service processor, made from its host name, or null off the SP.
     */
    public static String getServiceProcessorUid() {
        if (!TPDSPPlatform.isRunningOnSP()) {
            return null;
        }
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostName = "localhost";
        }
        return UUID.nameUUIDFromBytes(hostName.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Returns the object's ID on its array.
     */
    public long getID() {
        return id;
    }

    /**
     * Returns the store-wide unique ID.
     */
    public String getUID() {
        return uid;
    }

    /**
     * Returns the UID (WWN) of the array the object belongs to.
     */
    public String getArrayUID() {
        return arrayUID;
    }
}
