/* Replacement for the missing shared server module (com.hp.tpd.share): versions of the REST API. */
package com.hp.tpd.share.logic.module;

/**
 * Version of the REST API.
 */
public enum ApiVersion {
    V1
}
