package com.vaadin.controlcenter.app.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mixin interface that provides a SLF4J {@link Logger} instance to any
 * classes implementing this interface.
 *
 * @see Logger
 */
public interface HasLogger {

    /**
     * Provides a {@link Logger} instance for the implementing class.
     *
     * @return The SLF4J logger instance.
     * @see LoggerFactory#getLogger(Class)
     */
    default Logger getLogger() {
        // getClass() returns the runtime class, so the logger is named after the implementing
        // class, not HasLogger.
        return LoggerFactory.getLogger(getClass());
    }

}
