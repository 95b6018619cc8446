/* Stand-in for the missing array client library (com.tpd.inform): collection helpers. */
package com.tpd.inform.data.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Collection helpers of the library.
 */
public final class TPDCollectionUtil {

    private TPDCollectionUtil() {
    }

    /**
     * Returns a new mutable set holding the items.
     */
    @SafeVarargs
    public static <T> Set<T> createSet(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
