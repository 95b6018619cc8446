/* Replacement for the missing shared server module (com.hp.tpd.share): stand-in for the SP sign-in server (AuthServer), which is not here, so every sign-in through it is refused. */
package com.hp.tpd.share.sp;

import com.hp.tpd.share.BaseException;

import javax.net.ssl.SSLSocket;
import java.io.IOException;

/**
 * Client of the SP sign-in server. That server is not part of this project: sign-ins through it are always refused.
 */
public final class AuthServUtils {

    private AuthServUtils() {
    }

    /**
     * Would open a session with the sign-in server of the host; always refused (401).
     */
    public static SSLSocket authLogin(String hostname) throws BaseException {
        throw refused();
    }

    /**
     * Would check the user's password with the sign-in server; always refused (401).
     */
    public static void validateCred(SSLSocket socket, String user, String password) throws BaseException {
        throw refused();
    }

    /**
     * Closes the session with the sign-in server.
     */
    public static void authLogout(SSLSocket socket) throws BaseException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new BaseException(e);
        }
    }

    private static BaseException refused() {
        return new BaseException("The SP sign-in server is not available", 401)
            .setExtendedErrorMessage("ServiceSupport.AuthServerUnavailable");
    }
}
