/*
 * Maps the ORB's numeric trace levels onto java.util.logging levels of one shared logger and
 * writes entry, return, info, warning and failure records through logp, so each record carries the
 * class and method names the caller passes. Callers can test enabled or enabled(level) before
 * building trace arguments; warn and ffdc log at WARNING and SEVERE whatever level is configured
 * for tracing.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace for the ORB, written to one java.util.logging logger.
 */
public final class Trc
{
    public static final long FINE = 1;
    public static final long FINER = 2;
    public static final long FINEST = 3;

    private static final Logger LOG = Logger.getLogger("com.ibm.CORBA");

    private Trc() {}

    /**
     * Any level at or below FINE, including zero or a negative value, maps to Level.FINE, exactly
     * 2 maps to FINER, and every other value, such as 3 or 7, maps to FINEST.
     */
    private static Level level(long l) {
        return l <= FINE ? Level.FINE : l == FINER ? Level.FINER : Level.FINEST;
    }

    /** True when trace at FINE is logged. */
    public static boolean enabled() {
        return enabled(FINE);
    }

    /** True when trace at the given level is logged. */
    public static boolean enabled(long l) {
        return LOG.isLoggable(level(l));
    }

    public static void begin(long l, String cls, String method) {
        LOG.logp(level(l), cls, method, "ENTRY");
    }

    public static void begin1(long l, Object arg, String cls, String method) {
        LOG.logp(level(l), cls, method, "ENTRY {0}", arg);
    }

    public static void begin2(long l, Object arg1, Object arg2, String cls, String method) {
        // Both arguments go in one array so that {0} and {1} in the pattern are filled in that
        // order.
        LOG.logp(level(l), cls, method, "ENTRY {0} {1}", new Object[] {arg1, arg2});
    }

    public static void complete(long l, String cls, String method) {
        LOG.logp(level(l), cls, method, "RETURN");
    }

    public static void complete(long l, Object result, String cls, String method) {
        LOG.logp(level(l), cls, method, "RETURN {0}", result);
    }

    public static void info(long l, String msg, String cls, String method) {
        LOG.logp(level(l), cls, method, msg);
    }

    public static void info(long l, String msg, Object data, String cls, String method) {
        LOG.logp(level(l), cls, method, msg + " {0}", data);
    }

    public static void warn(String msg, String cls, String method) {
        LOG.logp(Level.WARNING, cls, method, msg);
    }

    public static void warn(Object l, String msg, String cls, String method) {
        // The level argument only appears in the message text; the record is always logged at
        // WARNING.
        LOG.logp(Level.WARNING, cls, method, msg + " (trace level {0})", l);
    }

    /** Records a failure at SEVERE, whether or not tracing is on. */
    public static void ffdc(Object failure, String cls, String method) {
        if (failure instanceof Throwable)
            LOG.logp(Level.SEVERE, cls, method, "FFDC", (Throwable) failure);
        else
            LOG.logp(Level.SEVERE, cls, method, "FFDC {0}", failure);
    }
}
