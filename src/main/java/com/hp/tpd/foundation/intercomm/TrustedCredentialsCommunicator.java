package com.hp.tpd.foundation.intercomm;

import com.hp.tpd.foundation.logic.tpd.DeviceSessionLogicV1;
import com.hp.tpd.foundation.logic.tpd.DeviceTrustedConnectionsLogicV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.tpd.inform.data.comm.TPDConnectionDetailState;

import java.net.URI;

import org.json.JSONObject;

/**
 * Connects and disconnects a trusted credential the way a user request does, through the trusted
 * connections logic's update. The caller is a local-admin session or holds the local audit
 * challenge (background work, with no session).
 */
public final class TrustedCredentialsCommunicator {

    private TrustedCredentialsCommunicator() {
    }

    /**
     * Disconnects the credential, ending in the given detail state; updateConnect also stores the
     * connect flag as off.
     */
    public static void disconnect(URI baseURI, String sessionToken, String localChallenge, String credentialUID,
            boolean waitForDisconnect, boolean updateConnect, TPDConnectionDetailState finalDetailState,
            boolean removeFromCache, String reason) throws BaseException {
        // Gives a body such as {"connect":false,"updateConnect":true}, plus finalDetailState as
        // the enum constant's name when one is given.
        JSONObject body = new JSONObject().put("connect", false).put("updateConnect", updateConnect);
        if (finalDetailState != null) {
            body.put("finalDetailState", finalDetailState.name());
        }
        update(baseURI, sessionToken, localChallenge, credentialUID, body, waitForDisconnect, removeFromCache, reason);
    }

    /**
     * Connects the credential; updateConnect also stores the connect flag as on.
     */
    public static void connect(URI baseURI, String sessionToken, String localChallenge, String credentialUID,
            boolean updateConnect, String reason) throws BaseException {
        JSONObject body = new JSONObject().put("connect", true).put("updateConnect", updateConnect);
        // Connecting never waits and never removes the credential from the cache.
        update(baseURI, sessionToken, localChallenge, credentialUID, body, false, false, reason);
    }

    private static void update(URI baseURI, String sessionToken, String localChallenge, String credentialUID,
            JSONObject body, boolean waitForDisconnect, boolean removeFromCache, String reason)
            throws BaseException {
        // Background callers that hold the challenge act as the user "system".
        String userName = "system";
        // A matching challenge skips the session check entirely, and sessionToken may then be
        // null. Without it, only a local-admin session passes, with 401 for an unknown session and
        // 403 for any other.
        if (!isLocalChallenge(localChallenge)) {
            SessionCommunicator.validateAdminSession(baseURI, sessionToken);
            userName = SessionCommunicator.getSessionUserName(baseURI, sessionToken);
        }
        new DeviceTrustedConnectionsLogicV1().update(baseURI, sessionToken, userName, credentialUID,
                new JsonActionParameters<>(body.toString()), new DeviceSessionLogicV1(), waitForDisconnect,
                removeFromCache, reason);
    }

    private static boolean isLocalChallenge(String localChallenge) throws BaseException {
        try {
            LockBox<String> box = LockBoxFactory.getInstance("lockbox");
            String localSecret = box.get("local_audit_challenge");
            // A null stored secret matches no challenge, so before the lockbox is prepared every
            // caller needs an admin session. A null challenge never matches either.
            return localSecret != null && localSecret.equals(localChallenge);
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }
}
