/* Stand-in for the missing array client library (com.tpd.inform): tells whether this runs on a service processor. */
package com.tpd.inform.util;

/**
 * Platform detection: the service-processor (SP) platform is selected with the system property
 * "tpd.platform" set to "sp".
 */
public final class TPDSPPlatform {

    private TPDSPPlatform() {
    }

    /**
     * Returns true on the service-processor platform.
     */
    public static boolean isRunningOnSP() {
        return "sp".equals(System.getProperty("tpd.platform"));
    }
}
