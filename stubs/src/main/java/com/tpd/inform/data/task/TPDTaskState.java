/* Stand-in for the missing array client library (com.tpd.inform): end states of a task. */
package com.tpd.inform.data.task;

/**
 * End state of a task.
 */
public enum TPDTaskState {
    /** The task finished successfully. */
    COMPLETED,
    /** The task ended with an error. */
    EXCEPTION
}
