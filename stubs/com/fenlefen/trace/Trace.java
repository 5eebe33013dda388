/*
 * Stand-in for the maker's tracing library (com.fenlefen.trace), which no registry serves.
 * It hands every message on to java.util.logging: error is SEVERE, info INFO, debug FINE and
 * verbose FINEST. Messages logged between indentEnter() and indentLeave() are indented.
 */
package com.fenlefen.trace;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Trace {
    private static final Logger LOG = Logger.getLogger("com.fenlefen.trace");
    private static int indent;

    private Trace() {
    }

    public static boolean isDebugEnabled() {
        return LOG.isLoggable(Level.FINE);
    }

    public static void indentEnter() {
        indent++;
    }

    public static void indentLeave() {
        if (indent > 0)
            indent--;
    }

    public static void verbose(String msg) {
        log(Level.FINEST, msg, null);
    }

    public static void debug(String msg) {
        log(Level.FINE, msg, null);
    }

    public static void debug(String msg, Throwable t) {
        log(Level.FINE, msg, t);
    }

    public static void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public static void info(String msg, Throwable t) {
        log(Level.INFO, msg, t);
    }

    public static void error(String msg) {
        log(Level.SEVERE, msg, null);
    }

    public static void error(Throwable t) {
        log(Level.SEVERE, String.valueOf(t.getMessage()), t);
    }

    public static void error(String msg, Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    private static void log(Level level, String msg, Throwable t) {
        if (LOG.isLoggable(level))
            LOG.log(level, "  ".repeat(indent) + msg, t);
    }
}
