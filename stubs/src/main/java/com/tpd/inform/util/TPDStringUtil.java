/* Stand-in for the missing array client library (com.tpd.inform): string joining helpers. */
package com.tpd.inform.util;

import java.util.Collection;

/**
 * String helpers of the library.
 */
public final class TPDStringUtil {

    private TPDStringUtil() {
    }

    /**
     * Joins the items with commas.
     */
    public static String getCSVString(Collection<String> items) {
        return String.join(",", items);
    }

    /**
     * Returns the bytes as upper-case hex pairs separated by colons, e.g. "0A:FF:12".
     */
    public static String getCSVHexString(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            if (text.length() > 0) {
                text.append(':');
            }
            text.append(String.format("%02X", value));
        }
        return text.toString();
    }
}
