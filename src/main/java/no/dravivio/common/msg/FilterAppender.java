/*
 * Collects log4j events whose category name matches one of the configured patterns and keeps them
 * in memory until clear is called. Each matched event is also handed to the registered callback as
 * one line of time stamp and rendered message, and getLogs rebuilds the same lines for all stored
 * events.
 */
package no.dravivio.common.msg;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import no.dravivio.common.ICallback;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Samler loggmeldinger fra valgte kategorier og sender dem videre via ICallback.
 */
public class FilterAppender extends AppenderSkeleton
{
    ICallback callback;
    ArrayList list = new ArrayList();
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    String[] classes;

    public void append(LoggingEvent event)
    {
	String c = event.categoryName;
	// Until setClasses is called, classes is null and every event is dropped.
	if (classes != null)
	{
	    // An event matching several entries is stored and passed to the callback once.
	    for (int i = 0; i < classes.length; i++)
	    {
		// A pattern matches when it is "*" or occurs anywhere in the category name, so "msg"
		// matches "no.dravivio.common.msg.Msg".
		if (classes[i].equals("*") || c.indexOf(classes[i]) != -1)
		{
		    actualAppend(event);
		    break;
		}
	    }
	}
    }

    private void actualAppend(LoggingEvent event)
    {
	list.add(event);
	String d = df.format(new Date(event.timeStamp));
	if (callback != null)
	    callback.call(d + "   -   " + event.getRenderedMessage());
    }

    public void setClasses(String[] classes)
    {
	this.classes = classes;
    }

    public void addCallback(ICallback callback)
    {
	this.callback = callback;
    }

    public String[] getLogs()
    {
	LoggingEvent[] e = (LoggingEvent[])list.toArray(new LoggingEvent[0]);
	String[] msgs = new String[e.length];
	for (int i = 0; i < e.length; i++)
	{
	    String d = df.format(new Date(e[i].timeStamp));
	    msgs[i] = d + "   -   " + e[i].getRenderedMessage();
	}
	return msgs;
    }

    public void close()
    {}

    public void clear()
    {
	list.clear();
    }

    /**
     * Returns false because lines are formatted here with df rather than by a layout.
     */
    public boolean requiresLayout()
    {
	return false;
    }
}
