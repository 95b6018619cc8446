/* Replacement for the missing shared server module (com.hp.tpd.share): conversions between array library states and their REST names. */
package com.hp.tpd.share.web.wrappers.util;

import com.tpd.inform.data.comm.TPDConnectionDetailState;
import com.tpd.inform.data.task.TPDTaskState;

/**
 * Conversions between array library states and the names the REST API uses.
 */
public final class WrapperUtil {

    private WrapperUtil() {
    }

    /**
     * REST name of a task state (null for null).
     */
    public static String getTaskState(TPDTaskState taskState) {
        return taskState == null ? null : taskState.name();
    }

    /**
     * Connection detail state of a REST name (its wire name or constant name), or null when null or unknown.
     */
    public static TPDConnectionDetailState getConnectionDetailState(String name) {
        if (name == null) {
            return null;
        }
        for (TPDConnectionDetailState state : TPDConnectionDetailState.values()) {
            if (name.equals(state.toEnumString()) || name.equals(state.name())) {
                return state;
            }
        }
        return null;
    }
}
