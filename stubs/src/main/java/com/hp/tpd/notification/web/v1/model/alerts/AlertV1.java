/* Replacement for the missing notification module (com.hp.tpd.notification): one application alert. */
package com.hp.tpd.notification.web.v1.model.alerts;

import com.tpd.inform.data.event.TPDAlertState;
import com.tpd.inform.data.event.TPDApplicationAlertType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An application alert raised on a system: its UID, type, arguments and state (null while new).
 */
public class AlertV1 {

    private final String uid = UUID.randomUUID().toString();

    private final String systemId;

    private final TPDApplicationAlertType type;

    private final List<String> args;

    private volatile TPDAlertState state;

    /**
     * A new alert of the given type on the system.
     */
    public AlertV1(String systemId, TPDApplicationAlertType type, List<String> args) {
        this.systemId = systemId;
        this.type = type;
        this.args = args == null ? new ArrayList<>() : new ArrayList<>(args);
    }

    /**
     * Unique id of the alert.
     */
    public String getUID() {
        return uid;
    }

    /**
     * State of the alert; null while it has not been changed.
     */
    public TPDAlertState getState() {
        return state;
    }

    /**
     * Changes the state of the alert.
     */
    public void setState(TPDAlertState state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "Alert " + uid + " " + type + " on " + systemId + " " + args + (state == null ? "" : " " + state);
    }
}
