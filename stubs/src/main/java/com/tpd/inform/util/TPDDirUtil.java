/* Stand-in for the missing array client library (com.tpd.inform): where the library keeps its files. */
package com.tpd.inform.util;

import java.io.File;

/**
 * Locates the library's files. Everything lives under the data directory, the system property
 * "tpd.data.dir" (default "data" in the working directory), read at every call so that a test can
 * switch it.
 */
public final class TPDDirUtil {

    private static volatile String appDir = "app";

    private TPDDirUtil() {
    }

    /**
     * Sets the name of the application's folder under the data directory.
     */
    public static void setAppDir(String dirName) {
        appDir = dirName;
    }

    /**
     * Returns the data directory.
     */
    public static File getDataDirectory() {
        return new File(System.getProperty("tpd.data.dir", "data"));
    }

    /**
     * Returns the application's folder under the data directory.
     */
    public static File getAppDirectory() {
        return new File(getDataDirectory(), appDir);
    }
}
