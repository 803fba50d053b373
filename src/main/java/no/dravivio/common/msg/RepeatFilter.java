package no.dravivio.common.msg;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Folds a message that is logged several times in a row into one line with its count. The state
 * is kept per appender.
 */
public class RepeatFilter
{
    private static final Map<Object, RepeatFilter> filters = new WeakHashMap<Object, RepeatFilter>();

    private LoggingEvent last;
    private int count;

    private static synchronized RepeatFilter get(Object appender)
    {
	RepeatFilter f = filters.get(appender);
	if (f == null)
	{
	    f = new RepeatFilter();
	    filters.put(appender, f);
	}
	return f;
    }

    /**
     * Returns and clears the pending summary of repeats.
     * 
     * @return a CountedLoggingEvent for the repeats of the last message, or null if it was not
     *         repeated
     */
    public static LoggingEvent getRepeatedMessage(Object appender)
    {
	RepeatFilter f = get(appender);
	synchronized (f)
	{
	    if (f.last == null || f.count < 2)
	    {
		return null;
	    }
	    LoggingEvent ev = new CountedLoggingEvent(f.last, f.count);
	    f.last = null;
	    f.count = 0;
	    return ev;
	}
    }

    /**
     * @return <code>e</code> if it is a new message; null if it repeats the last one; else a
     *         CountedLoggingEvent for the last message and its count, to be written before
     *         <code>e</code> when the count is above 1
     */
    public static LoggingEvent getRepeatedMessage(Object appender, LoggingEvent e)
    {
	RepeatFilter f = get(appender);
	synchronized (f)
	{
	    LoggingEvent prev = f.last;
	    int prevCount = f.count;
	    if (prev != null && same(prev, e))
	    {
		f.count++;
		return null;
	    }
	    f.last = e;
	    f.count = 1;
	    return prev == null ? e : new CountedLoggingEvent(prev, prevCount);
	}
    }

    private static boolean same(LoggingEvent a, LoggingEvent b)
    {
	return a.getLevel().equals(b.getLevel()) && a.getLoggerName().equals(b.getLoggerName())
		&& String.valueOf(a.getRenderedMessage()).equals(String.valueOf(b.getRenderedMessage()));
    }
}
