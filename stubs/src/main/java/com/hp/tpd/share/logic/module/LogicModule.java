/* Replacement for the missing shared server module (com.hp.tpd.share): marker of the logic modules the server loads. */
package com.hp.tpd.share.logic.module;

/**
 * Marker of a logic module loaded by the server.
 */
public interface LogicModule {
}
