/* Replacement for the missing shared server module (com.hp.tpd.share): makes the standard "unauthorized", "forbidden" and "not found" exceptions. */
package com.hp.tpd.share;

/**
 * Factories of the standard request errors; each exception carries an extended message.
 */
public final class ErrorsUtil {

    private ErrorsUtil() {
    }

    /**
     * 403: the caller may not reach the object.
     */
    public static BaseException reportObjectForbidden() {
        return new BaseException("Access to the object is forbidden", 403)
            .setExtendedErrorMessage("Errors.ObjectForbidden");
    }

    /**
     * 401 "Foundation.0004": unknown or expired session.
     */
    public static BaseException reportUnauthorized() {
        return new BaseException("The session is unknown or has expired", 401)
            .setExtendedErrorMessage("Foundation.0004");
    }

    /**
     * 403: the session has no access to the system.
     */
    public static BaseException reportSystemForbidden() {
        return new BaseException("Access to the system is forbidden", 403)
            .setExtendedErrorMessage("Errors.SystemForbidden");
    }

    /**
     * 403: the session has no access to the domain.
     */
    public static BaseException reportDomainForbidden() {
        return new BaseException("Access to the domain is forbidden", 403)
            .setExtendedErrorMessage("Errors.DomainForbidden");
    }

    /**
     * 404: no object of that type with that id.
     */
    public static BaseException makeObjectNotFound(String objectType, String id) {
        return new BaseException("No " + objectType + " with id " + id, 404)
            .setExtendedErrorMessage("Errors.ObjectNotFound", objectType, id);
    }

    /**
     * 403: the object of that type with that id is not accessible.
     */
    public static BaseException makeObjectForbidden(String objectType, String id) {
        return new BaseException("Access to " + objectType + " " + id + " is forbidden", 403)
            .setExtendedErrorMessage("Errors.ObjectForbidden", objectType, id);
    }
}
