/* Replacement for the missing shared server module (com.hp.tpd.share): the project's logger, written over java.util.logging. */
package com.hp.tpd.share.logger;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.logging.Level;

/**
 * Logger over java.util.logging: debug is FINE, info INFO, warn WARNING, error and fatal SEVERE.
 * The int "level" arguments are detail levels of the message and only show in the text.
 */
public final class Logger {

    private final java.util.logging.Logger delegate;

    private Logger(String name) {
        delegate = java.util.logging.Logger.getLogger(name);
    }

    /**
     * Logger named after the class.
     */
    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getName());
    }

    /**
     * Logger with the given name.
     */
    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    /**
     * True when debug messages are recorded.
     */
    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    /** Debug message. */
    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    /** Debug message with a cause. */
    public void debug(String message, Throwable cause) {
        log(Level.FINE, message, cause);
    }

    /** Debug message of the given detail level. */
    public void debug(int level, String message) {
        log(Level.FINE, withLevel(level, message), null);
    }

    /** Debug message of the given detail level, formatted with String.format. */
    public void debugf(int level, String format, Object... args) {
        if (delegate.isLoggable(Level.FINE)) {
            log(Level.FINE, withLevel(level, format(format, args)), null);
        }
    }

    /** Information message. */
    public void info(String message) {
        log(Level.INFO, message, null);
    }

    /** Information message of the given detail level. */
    public void info(int level, String message) {
        log(Level.INFO, withLevel(level, message), null);
    }

    /** Information message formatted with String.format. */
    public void infof(String format, Object... args) {
        if (delegate.isLoggable(Level.INFO)) {
            log(Level.INFO, format(format, args), null);
        }
    }

    /** Warning. */
    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    /** Warning with a cause. */
    public void warn(String message, Throwable cause) {
        log(Level.WARNING, message, cause);
    }

    /** Warning of the given detail level. */
    public void warn(int level, String message) {
        log(Level.WARNING, withLevel(level, message), null);
    }

    /** Warning of the given detail level with a cause. */
    public void warn(int level, String message, Throwable cause) {
        log(Level.WARNING, withLevel(level, message), cause);
    }

    /** Error. */
    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    /** Error with a cause. */
    public void error(String message, Throwable cause) {
        log(Level.SEVERE, message, cause);
    }

    /** Error of the given detail level. */
    public void error(int level, String message) {
        log(Level.SEVERE, withLevel(level, message), null);
    }

    /** Error of the given detail level with a cause. */
    public void error(int level, String message, Throwable cause) {
        log(Level.SEVERE, withLevel(level, message), cause);
    }

    /** Error formatted with String.format. */
    public void errorf(String format, Object... args) {
        log(Level.SEVERE, format(format, args), null);
    }

    /** Error of the given detail level, formatted with String.format. */
    public void errorf(int level, String format, Object... args) {
        log(Level.SEVERE, withLevel(level, format(format, args)), null);
    }

    /** Fatal error. */
    public void fatal(String message) {
        log(Level.SEVERE, "FATAL: " + message, null);
    }

    private void log(Level level, String message, Throwable cause) {
        // The logger's name is given as the source, so the records do not all name this wrapper.
        delegate.logp(level, delegate.getName(), null, message, cause);
    }

    private static String format(String format, Object[] args) {
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }

    private static String withLevel(int level, String message) {
        return "[" + level + "] " + message;
    }
}
