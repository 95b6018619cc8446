/* Stand-in for the missing array client library (com.tpd.inform): the library's message texts. */
package com.tpd.inform.util;

import java.util.Map;

/**
 * Message texts of the library. The error texts are distinct and none contains another, because
 * callers classify failures with String.contains. Unknown keys return the key itself.
 */
public final class TPDI18N {

    private static final Map<String, String> LOCALIZED = Map.of(
            "Error.CLI_SOCKET_CONN", "Unable to open the CLI socket connection to the array",
            "Error.CERT_AUTH_FAILED", "The array certificate is not trusted",
            "Error.CERT_CA_AUTH_FAILED", "The array certificate chain is not signed by a trusted authority");

    private static final Map<String, String> API = Map.of("app.name", "Management Console");

    private TPDI18N() {
    }

    /**
     * Returns the user-facing text for a message key.
     */
    public static String getLocalizedString(String key) {
        return LOCALIZED.getOrDefault(key, key);
    }

    /**
     * Returns an API setting text, such as "app.name".
     */
    public static String getApiString(String key) {
        return API.getOrDefault(key, key);
    }
}
