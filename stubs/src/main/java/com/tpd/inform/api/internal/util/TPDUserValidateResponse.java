/* Stand-in for the missing array client library (com.tpd.inform): the result of validating a user on the connected arrays. */
package com.tpd.inform.api.internal.util;

import com.tpd.inform.data.user.TPDArrayUser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Result of a user validation on the connected arrays: the accepted user per array UID and the
 * failure (status code, text) per array IP; 401 means bad credentials.
 */
public class TPDUserValidateResponse {

    private final Map<String, Pair<Integer, String>> arrayIp2error = new HashMap<>();
    private final Map<String, TPDArrayUser> arrayWwn2user = new HashMap<>();

    /**
     * Returns the failures by array IP.
     */
    public Map<String, Pair<Integer, String>> getArrayIp2error() {
        return arrayIp2error;
    }

    /**
     * Returns the accepted user by array UID.
     */
    public Map<String, TPDArrayUser> getArrayWwn2user() {
        return arrayWwn2user;
    }
}
