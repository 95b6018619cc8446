package com.hp.tpd.foundation.web.v1.wrappers;

/**
 * A name and value pair, e.g. one decoded attribute of a certificate.
 */
public class PreferenceWrapperV1 {

    /**
     * Both fields are null until set; there is no constructor taking them, so instances are filled
     * by the setters.
     */
    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
