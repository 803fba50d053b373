package no.dravivio.common.thread;

import java.util.Properties;

/**
 * The settings of a distributor type. Interval and minimum delay are given in seconds; the
 * getters return milliseconds, which DistributorThreadContainer counts in.
 */
public class DistributorThreadConfig
{
    private String taskName;
    private long interval;
    private long minDelay;
    private int numberOfThreads;

    public DistributorThreadConfig(String taskName, long interval, long minDelay, int numberOfThreads)
    {
	this.taskName = taskName;
	this.interval = interval;
	this.minDelay = minDelay;
	this.numberOfThreads = numberOfThreads;
    }

    /**
     * Reads <code>&lt;taskName&gt;.interval</code> and <code>.minDelay</code> (seconds) and
     * <code>.threads</code>; a key that is missing or not a number keeps its value.
     */
    public void readProperties(Properties props)
    {
	interval = read(props, "interval", interval);
	minDelay = read(props, "minDelay", minDelay);
	numberOfThreads = (int) read(props, "threads", numberOfThreads);
    }

    private long read(Properties props, String key, long def)
    {
	try
	{
	    return Long.parseLong(props.getProperty(taskName + "." + key, "" + def).trim());
	}
	catch (NumberFormatException e)
	{
	    return def;
	}
    }

    public String getTaskName()
    {
	return taskName;
    }

    public long getInterval()
    {
	return interval * 1000;
    }

    public long getMinDelay()
    {
	return minDelay * 1000;
    }

    public int getNumberOfThreads()
    {
	return numberOfThreads;
    }
}
