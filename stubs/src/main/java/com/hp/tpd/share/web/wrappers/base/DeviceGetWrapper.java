/* Replacement for the missing shared server module (com.hp.tpd.share): base class of wrappers around an array library object. */
package com.hp.tpd.share.web.wrappers.base;

/**
 * Base of the wrappers that show an object of the array library.
 */
public class DeviceGetWrapper {

    /** The wrapped array library object. */
    protected Object apiObject;

    /**
     * Wraps the given array library object.
     */
    protected DeviceGetWrapper(Object apiObject) {
        this.apiObject = apiObject;
    }
}
