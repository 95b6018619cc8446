/* Stand-in for the missing array client library (com.tpd.inform): array operations and the least role each needs. */
package com.tpd.inform.api;

import com.tpd.inform.data.user.TPDStaticRole;

/**
 * Array operations with the least role that may perform them.
 */
public enum TPDOperation {
    GET_SYSTEM(TPDStaticRole.BROWSE),
    CREATE_VOLUME(TPDStaticRole.EDIT),
    DELETE_VOLUME(TPDStaticRole.EDIT),
    CREATE_USER(TPDStaticRole.SUPER),
    MODIFY_SYSTEM(TPDStaticRole.SUPER),
    /** Any name not listed; nobody may perform it. */
    UNKNOWN(null);

    private final TPDStaticRole leastRole;

    TPDOperation(TPDStaticRole leastRole) {
        this.leastRole = leastRole;
    }

    /**
     * Returns the least role needed, null for UNKNOWN.
     */
    public TPDStaticRole getLeastRole() {
        return leastRole;
    }

    /**
     * Returns the operation with the constant name, or UNKNOWN.
     */
    public static TPDOperation findByEnumConstantName(String name) {
        for (TPDOperation operation : values()) {
            if (operation.name().equals(name)) {
                return operation;
            }
        }
        return UNKNOWN;
    }
}
