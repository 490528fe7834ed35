package com.alvitra.sef.network.http.server.jetty.log;

import com.alvitra.Trace;
import com.alvitra.sef.trace.AbstractTrace;

import org.eclipse.jetty.util.log.AbstractLogger;
import org.eclipse.jetty.util.log.Logger;

/**
 * The class JettyTraceLogger provides integration of {@link org.eclipse.jetty.util.log.Log} and {@link Trace}.
 * So it allows direct all Jetty loggers output to Alvitra Trace.
 * <p/>
 */
public class JettyTraceLogger extends AbstractLogger
{
    /**
     * The class name of the logger.
     */
    private final String className;

    /**
     * The prefix used by all logger messages.
     */
    private final String logPrefix;

    /**
     * Constructor without parameters is required by Jetty.
     */
    public JettyTraceLogger() throws Exception
    {
        // Jetty creates the root logger through this no-argument constructor, so the root logger
        // is named after this class itself.
        this(JettyTraceLogger.class.getName());
    }

    /**
     * Constructor.
     *
     * @param className - The class name of the logger.
     */
    public JettyTraceLogger(final String className)
    {
        this.className = className;
        // Built once here so every formatted message carries the same prefix, e.g.
        // "[org.eclipse.jetty.server.Server] ".
        this.logPrefix = "[" + className + "] ";
    }

    /**
     * @see AbstractLogger#getName()
     */
    @Override
    public String getName()
    {
        return className;
    }

    /**
     * @see AbstractLogger#warn(String, Object...)
     */
    @Override
    public void warn(final String msg, final Object... args)
    {
        // Jetty warnings are sent to the error level of Trace, and the check uses this class
        // rather than className, so all Jetty loggers share one switch.
        if (Trace.isErrorEnabled(getClass()))
        {
            Trace.logError(this, AbstractTrace.formatMessageArgs(logPrefix, msg, args));
        }
    }

    /**
     * @see AbstractLogger#warn(Throwable)
     */
    @Override
    public void warn(final Throwable thrown)
    {
        // An empty message is passed so that only the throwable's trace is written.
        warn("", thrown);
    }

    /**
     * @see AbstractLogger#warn(String, Throwable)
     */
    @Override
    public void warn(final String msg, final Throwable thrown)
    {
        if (Trace.isErrorEnabled(getClass()))
        {
            // The throwable overloads log msg without logPrefix, so these lines carry no logger
            // name.
            Trace.logError(this, msg);
            Trace.logException(this, thrown, true);
        }
    }

    /**
     * @see AbstractLogger#info(String, Object...)
     */
    @Override
    public void info(final String msg, final Object... args)
    {
        // Level checks are made against this class, so enabling info for one Jetty logger name has
        // no effect on its own.
        if (Trace.isInfoEnabled(getClass()))
        {
            Trace.logInfo(this, AbstractTrace.formatMessageArgs(logPrefix, msg, args));
        }
    }

    /**
     * @see AbstractLogger#info(Throwable)
     */
    @Override
    public void info(final Throwable thrown)
    {
        info("", thrown);
    }

    /**
     * @see AbstractLogger#info(String, Throwable)
     */
    @Override
    public void info(final String msg, final Throwable thrown)
    {
        if (Trace.isInfoEnabled(getClass()))
        {
            Trace.logInfo(this, msg);
            Trace.logException(this, thrown, true);
        }
    }

    /**
     * @see AbstractLogger#debug(String, Object...)
     */
    @Override
    public void debug(final String msg, final Object... args)
    {
        // Messages starting with "Scavenging sessions" are dropped even when debug is on. msg must
        // not be null here or startsWith throws.
        if (Trace.isDebugEnabled(getClass()) && !msg.startsWith("Scavenging sessions"))
        {
            Trace.logDebug(this, AbstractTrace.formatMessageArgs(logPrefix, msg, args));
        }
    }

    /**
     * @see AbstractLogger#debug(Throwable)
     */
    @Override
    public void debug(final Throwable thrown)
    {
        debug("", thrown);
    }

    /**
     * @see AbstractLogger#debug(String, Throwable)
     */
    @Override
    public void debug(final String msg, final Throwable thrown)
    {
        if (Trace.isDebugEnabled(getClass()))
        {
            // Debug messages that carry a throwable are written at info level, not debug.
            Trace.logInfo(this, msg);
            Trace.logException(this, thrown, true);
        }
    }

    /**
     * @see AbstractLogger#isDebugEnabled()
     */
    @Override
    public boolean isDebugEnabled()
    {
        // This answers for every instance alike, because the level is looked up by this class, not
        // by className.
        return Trace.isDebugEnabled(getClass());
    }

    /**
     * @see AbstractLogger#setDebugEnabled(boolean)
     */
    @Override
    public void setDebugEnabled(final boolean enabled)
    {
        // The enabled argument is ignored: the call always raises this class to DEBUG and never
        // turns debug off.
        Trace.enable(this.getClass().getName(), Trace.Level.DEBUG);
    }

    /**
     * @see AbstractLogger#newLogger(String)
     */
    @Override
    protected Logger newLogger(final String fullname)
    {
        // Each child logger gets its own prefix from fullname but shares this class's level
        // settings.
        return new JettyTraceLogger(fullname);
    }

    /**
     * @see AbstractLogger#ignore(Throwable)
     */
    @Override
    public void ignore(final Throwable ignored)
    {
    }

    /**
     * The method toString calls getName.
     *
     * @see AbstractLogger#toString()
     */
    @Override
    public String toString()
    {
        // Returning the name makes the logger print as its logger name in Jetty's own diagnostics.
        return getName();
    }
}
