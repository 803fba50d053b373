/*
 * Runs a fixed set of worker threads, started by the constructor, which share one MTQueue. Each
 * worker loops, taking tasks and running them until stop. invokeLater only queues a task. A task
 * that throws goes to handleException and the worker carries on. cleanUp simply calls stop.
 */
package no.dravivio.common.thread;

import no.dravivio.common.ICleanUp;

import org.apache.log4j.Category;

public class ThreadPool implements Runnable, ICleanUp
{	
	private Category cat = Category.getInstance("common.ThreadPool");
	private MTQueue queue = new MTQueue();
	private boolean stopped = false;
	
	/**
	 * Starts one worker whose name is Pooled plus its default name, for example PooledThread-3.
	 */
	public ThreadPool()
	{
		startThread();
	}
	
	public ThreadPool(int numberOfThreads)
	{
		for (int i=0; i<numberOfThreads; i++) {
			startThread(""+i, false);
		}
	}
	
	/**
	 * Workers go into a new group named PooledThreads- plus the name. For example, name jobs with
	 * two threads gives workers PooledThread-jobs:0 and PooledThread-jobs:1.
	 */
	public ThreadPool(String name, int numberOfThreads, boolean isDaemon)
	{
		ThreadGroup threadGroup = new ThreadGroup("PooledThreads-" + name);
		for (int i=0; i<numberOfThreads; i++) {
			startThread(name + ":" + i, isDaemon, threadGroup);
		}
	}
	
	public ThreadPool(int numberOfThreads, int threadPriority)
	{
		for (int i=0; i<numberOfThreads; i++) {
			startThread(threadPriority);
		}
	}
	
	public Thread startThread()
	{
		Thread thread = new Thread(this);
		thread.setName("Pooled" + thread.getName());
		thread.start();
		return thread;
	}
	
	public Thread startThread(String name, boolean isDaemon)
	{
		return startThread(name, isDaemon, Thread.currentThread().getThreadGroup());
	}

	private Thread startThread(String name, boolean isDaemon, ThreadGroup threadGroup)
	{
		Thread thread = new Thread(threadGroup, this);
		thread.setDaemon(isDaemon);
		thread.setName("PooledThread-" + name);
		thread.start();
		return thread;
	}
	
	public Thread startThread(int priority)
	{
		Thread thread = new Thread(this);
		thread.setPriority(priority);
		thread.start();
		return thread;
	}
	
	public void stop()
	{
		stopped = true;
		queue.stop();
	}
	
	public int getRunnableCount()
	{
		return queue.size();
	}
	
	public void invokeLater(Runnable task)
	{
		queue.add(task);
	}
	
	public void run()
	{
		// The flag is read only between tasks, so a worker finishes its current task before it
		// exits.
		while (! stopped) {
			Runnable task = (Runnable)queue.remove();
			// A null from the queue is skipped, and the loop checks the flag again.
			if (task != null) {
				try {
					task.run();
				} catch (Throwable t) {
					handleException(t);
				}
			}
		}
	}
	
	protected void handleException(Throwable t)
	{
		if (cat != null) cat.error("Caught: " + t, t);
	}
	
	public void cleanUp()
	{
		stop();
	}
}
