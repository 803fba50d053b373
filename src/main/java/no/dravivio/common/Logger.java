/*
 * Wraps a log4j logger and forwards each level to it. The wrapper's class name is passed along, so
 * log4j reports the caller's location rather than this class. A logger can be named by the calling
 * class, found with a StackWalker, or by an explicit class or name. The nested Hierarchy subclass
 * lets the runner install its own log4j hierarchy.
 */
package no.dravivio.common;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

/**
 * The framework's logger. It wraps the log4j logger of the same name.
 */
public class Logger
{
    /**
     * log4j skips stack frames up to this class name when it finds the caller's file and line.
     */
    private static final String FQCN = Logger.class.getName();

    /**
     * getCallerClass requires RETAIN_CLASS_REFERENCE and throws UnsupportedOperationException
     * without it.
     */
    private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final org.apache.log4j.Logger log;

    private Logger(org.apache.log4j.Logger log)
    {
        this.log = log;
    }

    /**
     * @return the logger named after the calling class
     */
    public static Logger getLogger()
    {
        // Returns the class of the method that called getLogger(), not this class.
        return getLogger(walker.getCallerClass());
    }

    public static Logger getLogger(Class c)
    {
        return getLogger(c.getName());
    }

    public static Logger getLogger(String name)
    {
        // A new wrapper is made on each call, but LogManager returns the same log4j logger for the
        // same name.
        return new Logger(LogManager.getLogger(name));
    }

    public org.apache.log4j.Logger getLog4jLogger()
    {
        return log;
    }

    public boolean isDebugEnabled()
    {
        return log.isDebugEnabled();
    }

    public void debug(Object msg)
    {
        log.log(FQCN, Level.DEBUG, msg, null);
    }

    public void debug(Object msg, Throwable t)
    {
        log.log(FQCN, Level.DEBUG, msg, t);
    }

    public void info(Object msg)
    {
        log.log(FQCN, Level.INFO, msg, null);
    }

    public void info(Object msg, Throwable t)
    {
        log.log(FQCN, Level.INFO, msg, t);
    }

    public void warn(Object msg)
    {
        log.log(FQCN, Level.WARN, msg, null);
    }

    public void warn(Object msg, Throwable t)
    {
        log.log(FQCN, Level.WARN, msg, t);
    }

    public void error(Object msg)
    {
        log.log(FQCN, Level.ERROR, msg, null);
    }

    public void error(Object msg, Throwable t)
    {
        log.log(FQCN, Level.ERROR, msg, t);
    }

    public void fatal(Object msg)
    {
        log.log(FQCN, Level.FATAL, msg, null);
    }

    public void fatal(Object msg, Throwable t)
    {
        log.log(FQCN, Level.FATAL, msg, t);
    }

    /**
     * The log4j hierarchy that the application runner installs before anything logs.
     */
    public static class AxxHierarchy extends Hierarchy
    {
        /**
         * log4j's Hierarchy makes the given logger the root of the loggers it creates.
         */
        public AxxHierarchy(org.apache.log4j.Logger root)
        {
            super(root);
        }
    }
}
