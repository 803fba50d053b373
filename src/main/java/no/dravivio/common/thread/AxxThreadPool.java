package no.dravivio.common.thread;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import no.dravivio.common.Logger;

/**
 * A named pool of daemon threads that runs each task once after a delay.
 */
public class AxxThreadPool
{
    private static Logger log = Logger.getLogger();

    private final String name;
    private ScheduledThreadPoolExecutor executor;

    public AxxThreadPool(final String name, int threads)
    {
	this.name = name;
	executor = new ScheduledThreadPoolExecutor(threads, new ThreadFactory()
	{
	    int count = 0;

	    public synchronized Thread newThread(Runnable r)
	    {
		Thread t = new AxxThread(r, name + "-" + count++);
		t.setDaemon(true);
		return t;
	    }
	});
    }

    /**
     * Runs the task once on a pool thread after the delay.
     * 
     * @return a handle of the scheduled run
     */
    public Object invokeLater(final Runnable task, long delayMs)
    {
	return executor.schedule(new Runnable()
	{
	    public void run()
	    {
		try
		{
		    task.run();
		}
		catch (Throwable t)
		{
		    log.error("Task of " + name + " failed", t);
		}
	    }
	}, delayMs, TimeUnit.MILLISECONDS);
    }
}
