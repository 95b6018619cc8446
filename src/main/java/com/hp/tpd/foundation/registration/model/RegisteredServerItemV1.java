package com.hp.tpd.foundation.registration.model;

/**
 * A registered server plug-in, or one service of a server plug-in.
 */
public class RegisteredServerItemV1 extends RegisteredItemV1 {

    /**
     * An empty item, for JSON.
     */
    public RegisteredServerItemV1() {
    }

    /**
     * An item of the given name and URI.
     */
    public RegisteredServerItemV1(String name, String uri) {
        // Serves both a server plug-in and its services; only the registry map it is put in tells
        // them apart.
        super(name, uri);
    }
}
