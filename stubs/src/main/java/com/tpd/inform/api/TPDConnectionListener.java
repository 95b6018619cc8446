/* Stand-in for the missing array client library (com.tpd.inform): receiver of array connection events. */
package com.tpd.inform.api;

/**
 * Receives array connection events. The data objects' toString() is the reason text.
 */
public interface TPDConnectionListener {

    /** An array was connected. */
    void connected(String sysIpAddress, String arrayUID);

    /** An array was disconnected. */
    void disconnected(String sysIpAddress, String arrayUID, boolean remote, String reason);

    /** The link to a connected array was lost. */
    void linkLost(String sysIpAddress, String arrayUID, String reason);

    /** The link to an array was established again. */
    void linkEstablished(String sysIpAddress, String arrayUID);

    /** The event link to an array was lost. */
    void eventsLinkLost(String sysIpAddress, String arrayUID, String reason);

    /** The event link to an array was established. */
    void eventsLinkEstablished(String sysIpAddress, String arrayUID);

    /** The connection should be restarted. */
    void restartConnection(String sysIpAddress, String arrayUID, Object data);

    /** The connection should be shut down. */
    void shutdownConnection(String sysIpAddress, String arrayUID, Object data);

    /** A user's password was changed on an array. */
    void userPasswordChanged(String username, String newPassword);

    /** A user's login to an array failed. */
    void userLoginFailed(String sysIpAddress, String arrayUID, String username);

    /** The trusted credential of an array no longer works. */
    void trustedCredentialFailed(String ip, String arrayUID, Object data);
}
