package com.hp.tpd.foundation.registration.model;

/**
 * A registered plug-in (or plug-in service): its name and the URI it is reached at, relative to
 * the server or absolute.
 */
public class RegisteredItemV1 {

    /**
     * Jackson uses the no-argument constructor and the setters when RegistrationUtil copies an
     * item, so subclasses need them too.
     */
    private String name;

    private String uri;

    /**
     * An empty item, for JSON.
     */
    public RegisteredItemV1() {
    }

    /**
     * An item of the given name and URI.
     */
    public RegisteredItemV1(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
