/* Stand-in for the missing array client library (com.tpd.inform): the stored login and connection state of one array. */
package com.tpd.inform.data.comm;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.UUID;

/**
 * The login to one array and the state of its connection. Identified by a UID made at creation,
 * so copies (e.g. from the lockbox) are equal. The IP address is the resolved system address.
 */
public class TPDTrustedCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String uid = UUID.randomUUID().toString();
    private String systemAddress;
    private String ipAddress;
    private String hostName;
    private int port = -1;
    private boolean secure;
    private Boolean connect;
    private Boolean save;
    private String userName;
    private String password;
    private String arrayUID;
    private TPDConnectionState connectionState;
    private TPDConnectionDetailState connectionDetailState;
    private String certFingerprint;
    private Calendar atlasCreated;
    private Calendar atlasModified;
    private Calendar lastUpdated;
    private Calendar lastConnect;
    private Calendar lastDisconnect;

    /**
     * Returns the unique, stable ID of this credential.
     */
    public String getUID() {
        return uid;
    }

    /**
     * Returns the host name or IP address as the user entered it.
     */
    public String getSystemAddress() {
        return systemAddress;
    }

    /**
     * Sets the address as entered and resolves its IP address.
     */
    public void setSystemAddress(String systemAddress) {
        this.systemAddress = systemAddress;
        updateIpAddress();
    }

    /**
     * Returns the resolved IP address of the system address (the address itself if unresolvable).
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Resolves the system address again.
     */
    public void updateIpAddress() {
        if (systemAddress == null) {
            ipAddress = null;
            return;
        }
        try {
            ipAddress = InetAddress.getByName(systemAddress).getHostAddress();
        } catch (UnknownHostException e) {
            ipAddress = systemAddress;
        }
    }

    /**
     * Returns the display name: the array's name once known, else the address; never null.
     */
    public String getHostName() {
        if (hostName != null) {
            return hostName;
        }
        if (systemAddress != null) {
            return systemAddress;
        }
        return ipAddress != null ? ipAddress : "";
    }

    /**
     * Sets the display name.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Returns the CLI port, -1 when not set.
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the CLI port.
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Returns whether the connection is secure (certificate checked).
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Sets whether the connection is secure.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Returns whether the array should be kept connected; null when not given.
     */
    public Boolean isConnect() {
        return connect;
    }

    /**
     * Sets whether the array should be kept connected.
     */
    public void setConnect(Boolean connect) {
        this.connect = connect;
    }

    /**
     * Returns whether the credential is persisted; null when not given.
     */
    public Boolean isSave() {
        return save;
    }

    /**
     * Sets whether the credential is persisted.
     */
    public void setSave(Boolean save) {
        this.save = save;
    }

    /**
     * Returns whether the current state is CONNECTED.
     */
    public boolean isConnected() {
        return connectionState == TPDConnectionState.CONNECTED;
    }

    /**
     * Returns the array login user.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the array login user.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the array login password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the array login password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the array's UID (WWN), null before the first connect.
     */
    public String getArrayUID() {
        return arrayUID;
    }

    /**
     * Sets the array's UID.
     */
    public void setArrayUID(String arrayUID) {
        this.arrayUID = arrayUID;
    }

    /**
     * Returns the connection state.
     */
    public TPDConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Sets the connection state and returns the previous one (null at first).
     */
    public TPDConnectionState setConnectionState(TPDConnectionState connectionState) {
        TPDConnectionState previous = this.connectionState;
        this.connectionState = connectionState;
        return previous;
    }

    /**
     * Returns the connection detail state.
     */
    public TPDConnectionDetailState getConnectionDetailState() {
        return connectionDetailState;
    }

    /**
     * Sets the connection detail state.
     */
    public void setConnectionDetailState(TPDConnectionDetailState connectionDetailState) {
        this.connectionDetailState = connectionDetailState;
    }

    /**
     * Returns the fingerprint of the certificate waiting for approval.
     */
    public String getCertFingerprint() {
        return certFingerprint;
    }

    /**
     * Sets the fingerprint of the certificate waiting for approval.
     */
    public void setCertFingerprint(String certFingerprint) {
        this.certFingerprint = certFingerprint;
    }

    /**
     * Sets when the credential was created.
     */
    public void setAtlasCreated(Calendar atlasCreated) {
        this.atlasCreated = atlasCreated;
    }

    /**
     * Sets when the credential was last modified.
     */
    public void setAtlasModified(Calendar atlasModified) {
        this.atlasModified = atlasModified;
    }

    /**
     * Records that the credential is stored now.
     */
    public void updateLastUpdated() {
        lastUpdated = Calendar.getInstance();
    }

    /**
     * Records a connect now.
     */
    public void updateLastConnect() {
        lastConnect = Calendar.getInstance();
    }

    /**
     * Records a disconnect now.
     */
    public void updateLastDisconnect() {
        lastDisconnect = Calendar.getInstance();
    }

    /**
     * Two credentials are equal when they have the same UID.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof TPDTrustedCredentials && uid.equals(((TPDTrustedCredentials) other).uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
