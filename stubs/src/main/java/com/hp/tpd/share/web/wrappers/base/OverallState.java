/* Replacement for the missing shared server module (com.hp.tpd.share): overall state of a REST object. */
package com.hp.tpd.share.web.wrappers.base;

/**
 * Overall state of an object shown by the REST API.
 */
public enum OverallState {
    NORMAL
}
