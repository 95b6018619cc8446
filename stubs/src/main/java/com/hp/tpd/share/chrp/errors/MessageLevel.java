/* Replacement for the missing shared server module (com.hp.tpd.share): severity of an extended error message. */
package com.hp.tpd.share.chrp.errors;

/**
 * Severity of an extended message; UNKNOWN stands for "no message".
 */
public enum MessageLevel {
    UNKNOWN,
    WARNING,
    ERROR
}
