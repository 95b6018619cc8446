/* Stand-in for the missing array client library (com.tpd.inform): kinds of task. */
package com.tpd.inform.data.task;

/**
 * Kind of task; the constant name is its wire form.
 */
public enum TPDTaskType {
    /** A task started by a user action. */
    USER_OPERATION
}
