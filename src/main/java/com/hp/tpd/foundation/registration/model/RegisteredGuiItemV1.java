package com.hp.tpd.foundation.registration.model;

/**
 * A registered GUI plug-in.
 */
public class RegisteredGuiItemV1 extends RegisteredItemV1 {

    /**
     * An empty item, for JSON.
     */
    public RegisteredGuiItemV1() {
    }

    /**
     * An item of the given name and URI.
     */
    public RegisteredGuiItemV1(String name, String uri) {
        // Adds no fields, so a copy made through JSON keeps only name and uri.
        super(name, uri);
    }
}
