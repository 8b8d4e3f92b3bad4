/*
 * Gives every caller the same SLF4J logger, created once when the class loads.
 */
package com.fr.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform's one logger.
 */
public class FineLoggerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger("com.fr");

    public static Logger getLogger() {
        return LOGGER;
    }
}
