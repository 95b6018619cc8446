/*
 * Holds a trusted connection request as a mutable bean and turns it into a TPDTrustedCredentials
 * for the array library. Values that can be left out use wrapper types, so null means not given.
 * getApiObject copies the address, port, security flag, user, password, connect and save into a
 * new object on each call. Of these, address and secure are copied only when given, and a missing
 * port becomes -1. The certificate fields, final detail state, update flag and UID list are not
 * copied and are reached only through their getters.
 */
package com.hp.tpd.foundation.web.v1.wrappers.trusted;

import com.hp.tpd.foundation.web.v1.model.trusted.TrustedCredentialsSetV1;
import com.tpd.inform.data.comm.TPDTrustedCredentials;

import java.util.List;

/**
 * Bean of a trusted connection request, filled from its JSON.
 */
public class TrustedCredentialsSetWrapperV1 implements TrustedCredentialsSetV1 {

    private String userName;

    private String password;

    private String systemAddress;

    /**
     * An Integer rather than an int, so a port that was not given stays null instead of 0.
     */
    private Integer port;

    /**
     * A Boolean, so getApiObject can tell "not given" from false.
     */
    private Boolean secure;

    /**
     * Null here is passed on unchanged by getApiObject, unlike port and secure.
     */
    private Boolean connect;

    private Boolean save;

    private String finalDetailState;

    /**
     * A primitive, so it is false unless a setter sets it.
     */
    private boolean certValidated;

    private boolean updateConnect;

    private String certFingerprint;

    /**
     * Stored and returned as the same list reference, with no copy.
     */
    private List<String> uidList;

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getSystemAddress() {
        return systemAddress;
    }

    public void setSystemAddress(String systemAddress) {
        this.systemAddress = systemAddress;
    }

    /**
     * The CLI port; when not given the secure or plain default is used.
     */
    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * Whether to connect over the secure port, with the array's certificate checked; when not
     * given the array library's default holds.
     */
    public void setSecure(Boolean secure) {
        this.secure = secure;
    }

    @Override
    public Boolean isConnect() {
        return connect;
    }

    public void setConnect(Boolean connect) {
        this.connect = connect;
    }

    @Override
    public Boolean isSave() {
        return save;
    }

    public void setSave(Boolean save) {
        this.save = save;
    }

    @Override
    public String getFinalDetailState() {
        return finalDetailState;
    }

    public void setFinalDetailState(String finalDetailState) {
        this.finalDetailState = finalDetailState;
    }

    @Override
    public boolean getCertValidated() {
        return certValidated;
    }

    public void setCertValidated(boolean certValidated) {
        this.certValidated = certValidated;
    }

    @Override
    public boolean isUpdateConnect() {
        return updateConnect;
    }

    public void setUpdateConnect(boolean updateConnect) {
        this.updateConnect = updateConnect;
    }

    @Override
    public String getCertFingerprint() {
        return certFingerprint;
    }

    public void setCertFingerprint(String certFingerprint) {
        this.certFingerprint = certFingerprint;
    }

    @Override
    public List<String> getUidList() {
        return uidList;
    }

    public void setUidList(List<String> uidList) {
        this.uidList = uidList;
    }

    @Override
    public TPDTrustedCredentials getApiObject() {
        // Built fresh on every call, so changes made to a returned object never reach this bean or
        // any earlier result.
        TPDTrustedCredentials credentials = new TPDTrustedCredentials();
        // Left unset when null, so the new object keeps its own default address.
        if (systemAddress != null) {
            credentials.setSystemAddress(systemAddress);
        }
        // For example, a null port is sent as -1 and a given 2222 is sent as 2222.
        credentials.setPort(port != null ? port : -1);
        // Skipped when null, so the array library's own secure default holds.
        if (secure != null) {
            credentials.setSecure(secure);
        }
        credentials.setUserName(userName);
        credentials.setPassword(password);
        // Connect and save are copied even when null, so the array side sees a null there rather
        // than false.
        credentials.setConnect(connect);
        credentials.setSave(save);
        return credentials;
    }
}
