/* Replacement for the missing logic utilities module (com.hp.tpd.logic.util): finds a storage array of the array library. */
package com.hp.tpd.logic.util;

import com.tpd.inform.api.TPDApi;
import com.tpd.inform.data.array.TPDStorageArray;

/**
 * Look-ups of the arrays known to the array library.
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    /**
     * The array with the given WWN (UID), or null.
     */
    public static TPDStorageArray getStorageArray(String systemWWN) {
        return systemWWN == null ? null : TPDApi.getInstance().getArrayManager().getArray(systemWWN);
    }
}
