package com.gardedor.fdbc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging shared by the library's classes, through java.util.logging.
 */
public final class Commons {
    private static final Logger LOG = Logger.getLogger("com.gardedor");

    private Commons() {
    }

    /**
     * @return the library's logger
     */
    public static Logger getLog() {
        return LOG;
    }

    /**
     * Logs a throwable with its stack trace at SEVERE.
     * @param t the throwable to log
     */
    public static void error(Throwable t) {
        LOG.log(Level.SEVERE, t.toString(), t);
    }
}
