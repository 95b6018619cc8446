/* Stand-in for the missing array client library (com.tpd.inform): array user roles. */
package com.tpd.inform.data.user;

/**
 * Roles of an array user, declared from least to most powerful so that compareTo orders them.
 */
public enum TPDStaticRole {
    /** Read-only access. */
    BROWSE,
    /** May create and change objects. */
    EDIT,
    /** Full control of the array. */
    SUPER
}
