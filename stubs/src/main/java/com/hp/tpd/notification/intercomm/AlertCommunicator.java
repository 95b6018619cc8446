/* Replacement for the missing notification module (com.hp.tpd.notification): raises and changes application alerts, kept in memory and logged (no alert service is here). */
package com.hp.tpd.notification.intercomm;

import com.hp.tpd.notification.web.v1.model.alerts.AlertV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logger.Logger;
import com.tpd.inform.data.event.TPDAlertState;
import com.tpd.inform.data.event.TPDApplicationAlertType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application alerts, kept in memory by UID and written to the log.
 */
public final class AlertCommunicator {

    private static final Map<String, AlertV1> ALERTS = new ConcurrentHashMap<>();

    private static Logger logger = Logger.getLogger(AlertCommunicator.class);

    private AlertCommunicator() {
    }

    /**
     * Raises an application alert on the system on behalf of the session.
     */
    public static AlertV1 createApplicationAlert(String sessionToken, String systemId, TPDApplicationAlertType type,
        List<String> args) throws BaseException {
        AlertV1 alert = new AlertV1(systemId, type, args);
        ALERTS.put(alert.getUID(), alert);
        logger.warn("Raised " + alert);
        return alert;
    }

    /**
     * Raises an application alert on the system on behalf of the server.
     */
    public static AlertV1 createApplicationAlert(String systemId, TPDApplicationAlertType type, List<String> args)
        throws BaseException {
        return createApplicationAlert(null, systemId, type, args);
    }

    /**
     * Changes the state of an alert; an unknown UID is a 404.
     */
    public static void modifyAlert(String systemId, String alertUID, TPDAlertState state) throws BaseException {
        AlertV1 alert = alertUID == null ? null : ALERTS.get(alertUID);
        if (alert == null) {
            throw new BaseException("No alert " + alertUID + " on " + systemId, 404)
                .setExtendedErrorMessage("Alerts.NotFound", alertUID);
        }
        alert.setState(state);
        logger.info("Changed " + alert);
    }
}
