/*
 * Wraps an SLF4J logger for the given class and prefixes every message with "[decoration] ", where
 * the decoration comes from the subclass each time a message is logged. The mEnabled flag mutes
 * all four logging methods at once.
 */
package se.valtatix.topclient.facade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger that puts a decoration, given by its owner, before each line.
 */
abstract class DecoratedLogger {

    DecoratedLogger(Class<?> clazz) {
        mLogger = LoggerFactory.getLogger(clazz);
    }

    /**
     * Asked for on every enabled log call, so the prefix can follow the owner's current state.
     */
    protected abstract String getDecoration();

    void debug(String msg) {
        if (mEnabled) {
            mLogger.debug(decorate(msg));
        }
    }

    void info(String msg) {
        if (mEnabled) {
            mLogger.info(decorate(msg));
        }
    }

    void warn(String msg) {
        if (mEnabled) {
            mLogger.warn(decorate(msg));
        }
    }

    void warn(String msg, Throwable throwable) {
        if (mEnabled) {
            mLogger.warn(decorate(msg), throwable);
        }
    }

    private String decorate(String msg) {
        return "[" + getDecoration() + "] " + msg;
    }

    /**
     * Package-visible and true by default; when false, a message is dropped before decorate runs,
     * so getDecoration is not called.
     */
    boolean mEnabled = true;
    private final Logger mLogger;
}
