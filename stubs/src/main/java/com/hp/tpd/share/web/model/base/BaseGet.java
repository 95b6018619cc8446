/* Replacement for the missing shared server module (com.hp.tpd.share): marker of the REST "get" models. */
package com.hp.tpd.share.web.model.base;

/**
 * Marker of a model returned by a REST "get".
 */
public interface BaseGet {
}
