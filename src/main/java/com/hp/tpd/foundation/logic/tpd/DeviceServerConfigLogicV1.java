/*
 * Admin server configuration. Each interface operation first validates an admin session, then
 * reads or updates the configuration through ServerConfigUtil. A restart instead logs a warning
 * with the requesting user, writes a SHUTDOWN audit entry and starts a separate thread running
 * restart, so the request returns without waiting. restart itself performs no session check.
 */
package com.hp.tpd.foundation.logic.tpd;

import com.hp.tpd.foundation.audit.AuditEntry;
import com.hp.tpd.foundation.audit.AuditLogger;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.interfaces.ServerConfigLogic;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.config.ServerConfigUtil;
import com.hp.tpd.share.config.model.ServerConfigSetV1;
import com.hp.tpd.share.config.model.ServerConfigV1;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.logger.Logger;

import java.net.URI;
import java.util.concurrent.TimeUnit;

public class DeviceServerConfigLogicV1 implements ServerConfigLogic {

    private static Logger logger = Logger.getLogger(DeviceServerConfigLogicV1.class);

    @Override
    public ServerConfigV1 getServerConfig(final URI reqBaseURI, final String sessionToken) throws BaseException {
        SessionCommunicator.validateAdminSession(reqBaseURI, sessionToken);
        return ServerConfigUtil.getServerConfig();
    }

    @Override
    public ServerConfigV1 updateServerConfig(final URI reqBaseURI, final String sessionToken,
        final JsonActionParameters<ServerConfigSetV1> parameters) throws BaseException {
        SessionCommunicator.validateAdminSession(reqBaseURI, sessionToken);
        return ServerConfigUtil.updateServerConfig(parameters, false);
    }

    @Override
    public void restartService(final URI reqBaseURI, final String sessionToken) throws BaseException {
        SessionCommunicator.validateAdminSession(reqBaseURI, sessionToken);
        // The user name comes from the validated session and is used in both the warning and the
        // audit entry.
        String username = SessionCommunicator.getSessionUserName(reqBaseURI, sessionToken);
        logger.warn("The server is being restart at the request of " + username);
        AuditEntry entry = new AuditEntry("n/a", username, sessionToken, "SHUTDOWN", "Server", "n/a", "SUCCESS",
            "INFO", "Restarting server at admin user request");
        // The audit entry is written before the thread starts, so it is recorded even if the
        // restart thread fails.
        AuditLogger.log(reqBaseURI, sessionToken, entry);

        // The work runs on a new named thread so the caller's request is not held up by the
        // 30-second wait.
        new Thread(this::restart, "SSMC Restart Service").start();

    }

    /**
     * Blocks the calling thread for 30 seconds and then returns. An interrupt ends the wait early
     * and re-sets the interrupt flag so the thread's status stays visible.
     */
    public void restart() {
        try {
            TimeUnit.SECONDS.sleep(30);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

}
