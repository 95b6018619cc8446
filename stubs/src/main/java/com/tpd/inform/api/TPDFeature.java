/* Stand-in for the missing array client library (com.tpd.inform): licensed array features. */
package com.tpd.inform.api;

/**
 * Array features that need a licence.
 */
public enum TPDFeature {
    REPLICATION,
    /** Any name not listed. */
    UNKNOWN;

    /**
     * Returns the feature with the constant name, or UNKNOWN.
     */
    public static TPDFeature findByEnumConstantName(String name) {
        for (TPDFeature feature : values()) {
            if (feature.name().equals(name)) {
                return feature;
            }
        }
        return UNKNOWN;
    }

    /**
     * Returns whether the feature is licensed on the array. The simulated arrays carry no
     * licence, so never.
     */
    public boolean isEnabled(String arrayUID) {
        return false;
    }
}
