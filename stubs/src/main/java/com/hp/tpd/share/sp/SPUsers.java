/* Replacement for the missing shared server module (com.hp.tpd.share): the service processor (SP) accounts. */
package com.hp.tpd.share.sp;

/**
 * The accounts of the service processor, by login name.
 */
public enum SPUsers {
    SPSERVICE("spservice"),
    HPESUPPORT("hpesupport"),
    ADMIN("admin"),
    HPEPARTNER("hpepartner");

    private final String name;

    SPUsers(String name) {
        this.name = name;
    }

    /**
     * Login name of the account.
     */
    public String getName() {
        return name;
    }

    /**
     * True when the user name is one of the SP accounts.
     */
    public static boolean contains(String username) {
        for (SPUsers user : values()) {
            if (user.name.equals(username)) {
                return true;
            }
        }
        return false;
    }
}
