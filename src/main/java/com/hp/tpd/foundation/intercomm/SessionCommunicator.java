package com.hp.tpd.foundation.intercomm;

import com.hp.tpd.foundation.logic.tpd.DeviceSessionLogicV1;
import com.hp.tpd.foundation.web.v1.model.session.SessionContextV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.lockbox.LockBox;
import com.hp.tpd.share.lockbox.LockBoxException;
import com.hp.tpd.share.lockbox.LockBoxFactory;
import com.hp.tpd.share.security.SecurityConfig;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

/**
 * Session checks and session facts for the other logic modules, asked of the session logic
 * directly. An unknown or missing session token gives a 401.
 */
public final class SessionCommunicator {

    private static final String INTERNAL_PASSWORD_KEY = "internal.system.password";

    /**
     * One shared generator for all tokens and internal passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private SessionCommunicator() {
    }

    /**
     * Passes only for a valid local-admin session: 401 for an unknown session, 403 for any other.
     */
    public static void validateAdminSession(URI baseURI, String sessionToken) throws BaseException {
        // A null token fails with 401 here, before the session is checked.
        DeviceSessionLogicV1 sessionLogic = sessionLogic(sessionToken);
        sessionLogic.checkIfValid(sessionToken);
        if (!sessionLogic.isLocalAdmin(sessionToken)) {
            // The extended message names the local admin, telling the caller which user is
            // allowed.
            throw new BaseException("Only authorized for local user", 403)
                    .setExtendedErrorMessage("Foundation.0020", new String[] { SecurityConfig.getLocalAdminName() });
        }
    }

    /**
     * The user name of the session.
     */
    public static String getSessionUserName(URI baseURI, String sessionToken) throws BaseException {
        return sessionLogic(sessionToken).getCredentials(sessionToken).getUserName();
    }

    /**
     * The systems the session may see; fails for an invalid session.
     */
    public static List<String> getAccessibleSystems(URI baseURI, String sessionToken) throws BaseException {
        return sessionLogic(sessionToken).getAccessibleSystems(sessionToken, false);
    }

    /**
     * The session's context; fails for an invalid session.
     */
    public static SessionContextV1 getSessionContext(URI baseURI, String sessionToken) throws BaseException {
        return sessionLogic(sessionToken).getSessionContext(sessionToken);
    }

    /**
     * The password of the internal "system" user, made at the first call and kept in the lockbox.
     */
    public static synchronized String getInternalLocalAmdinPwd() throws BaseException {
        try {
            LockBox<String> box = LockBoxFactory.getInstance("lockbox");
            String password = box.get(INTERNAL_PASSWORD_KEY);
            // Only the first call makes a password; later calls return the stored one. The method
            // is synchronized so that two first calls in this process cannot store different
            // passwords.
            if (password == null) {
                password = getSessionToken();
                box.put(INTERNAL_PASSWORD_KEY, password);
            }
            return password;
        } catch (LockBoxException e) {
            throw new BaseException(e);
        }
    }

    /**
     * A new unguessable session token (256 random bits).
     */
    public static String getSessionToken() {
        // 32 bytes encode to 43 URL-safe Base64 characters without padding, usable in URLs and
        // headers as they are.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static DeviceSessionLogicV1 sessionLogic(String sessionToken) throws BaseException {
        // Only null is rejected here; whether a non-null token is known is checked by the session
        // logic call that follows.
        if (sessionToken == null) {
            throw new BaseException("Invalid session token", 401)
                    .setExtendedErrorMessage("Foundation.0002", new String[0]);
        }
        return new DeviceSessionLogicV1();
    }
}
